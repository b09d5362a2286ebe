/*
 * Stand-in for the application server's part (host framework, not part of this slice): loads data, creates the
 * named class by reflection as the framework does, and runs it on the user's input.
 *
 *   [--data FILE.sql]... [--args ARGS.xml] action    CLASS EVENT.xml    [NAME=VALUE]...
 *   [--data FILE.sql]... [--args ARGS.xml] transform CLASS DOCUMENT.xml [NAME=VALUE]...
 *   [--data FILE.sql]... [--args ARGS.xml] model     CLASS              [NAME=VALUE]...
 *   [--data FILE.sql]... [--view VIEW.xml]  call      CLASS METHOD       [ARG]...
 *
 * ARGS.xml is an element whose <arg> children are the screen args of an action or the configuration of a model.
 * VIEW.xml is the document of the view event that a `call` hands to a class made from a view event (no no-arg
 * constructor); ARGs are converted to the method's boolean or int parameters.
 */
package com.ec.eccore.runner;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.xml.XMLFormatHelper;

public class Runner {
    public static final String STATE_ID = "RUNNER";

    public static void main(String[] argv) throws Exception {
        System.out.println(run(argv));
    }

    /** Runs one command line and returns what it prints. */
    public static String run(String... argv) throws Exception {
        List<String> rest = new ArrayList<String>();
        Element screenArgs = null;
        Document viewDocument = null;
        try (Connection conn = ConnectionFactory.getConnection()) {
            for (int i = 0; i < argv.length; i++) {
                if (argv[i].equals("--data")) {
                    ConnectionFactory.runSql(conn, new String(Files.readAllBytes(new File(argv[++i]).toPath()),
                            StandardCharsets.UTF_8));
                } else if (argv[i].equals("--args")) {
                    screenArgs = read(argv[++i]).getRootElement();
                } else if (argv[i].equals("--view")) {
                    viewDocument = read(argv[++i]);
                } else {
                    rest.add(argv[i]);
                }
            }
        }
        if (rest.size() < 2) {
            throw new IllegalArgumentException("usage: [--data FILE.sql]... [--args ARGS.xml] "
                    + "action|transform|model|call CLASS ...");
        }
        String kind = rest.get(0);
        Object target = create(Class.forName(rest.get(1)), viewDocument);
        if (kind.equals("call")) {
            return call(target, rest.get(2), rest.subList(3, rest.size()));
        }
        int first = kind.equals("model") ? 2 : 3;
        Map<String, String> pairs = pairs(rest.subList(first, rest.size()));
        ViewEvent viewEvent = new ViewEvent(STATE_ID);
        pairs.forEach(viewEvent::setParameter);
        if (kind.equals("action")) {
            return action((BusinessAction) target, read(rest.get(2)), pairs, screenArgs);
        } else if (kind.equals("transform")) {
            Document doc = read(rest.get(2));
            viewEvent.setDocument(doc);
            return XMLFormatHelper.toXml(((IDocumentTransformer) target).transform(doc, pairs, viewEvent));
        } else if (kind.equals("model")) {
            AbstractWebModel model = (AbstractWebModel) target;
            Element config = screenArgs != null ? screenArgs : DocumentHelper.createElement("model");
            pairs.forEach((name, value) -> config.addElement("arg").addAttribute("name", name)
                    .addAttribute("value", value));
            model.setConfiguration(config);
            model.setViewEvent(viewEvent);
            return model.toXml();
        }
        throw new IllegalArgumentException("Unknown kind " + kind);
    }

    private static String action(BusinessAction action, Document doc, Map<String, String> pairs, Element screenArgs)
            throws Exception {
        UserEvent userEvent = new UserEvent(doc, STATE_ID);
        pairs.forEach(userEvent::setParameter);
        userEvent.setScreenArgXML(screenArgs);
        if (action instanceof AbstractBusinessAction && screenArgs != null) {
            ((AbstractBusinessAction) action).setScreenArgXML(screenArgs);
        }
        action.init(userEvent);
        Object result;
        try (Connection conn = ConnectionFactory.getConnection()) {
            result = action.execute(conn);
        }
        StringBuilder out = new StringBuilder();
        if (result instanceof UserEventResponse) {
            UserEventResponse response = (UserEventResponse) result;
            out.append("status: ").append(response.getStatusCode()).append('\n');
            out.append("text: ").append(response.getText()).append('\n');
        } else {
            out.append("result: ").append(result).append('\n');
        }
        // the event parameters that the action changed (the navigator dates that the ha actions write back)
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            String now = userEvent.getParameter(pair.getKey());
            if (now == null ? pair.getValue() != null : !now.equals(pair.getValue())) {
                out.append("parameter ").append(pair.getKey()).append(": ").append(now).append('\n');
            }
        }
        return out.append(XMLFormatHelper.toXml(userEvent.getDocument())).toString();
    }

    private static String call(Object target, String name, List<String> args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
                Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target,
                        convert(method.getParameterTypes(), args));
                if (result instanceof List && !((List<?>) result).isEmpty()
                        && ((List<?>) result).stream().allMatch(o -> o instanceof org.dom4j.Node)) {
                    // a list of XML fragments (e.g. the <sql> elements of a finder screen helper)
                    StringBuilder xml = new StringBuilder();
                    ((List<?>) result).forEach(o -> xml.append(((org.dom4j.Node) o).asXML()));
                    return xml.toString();
                }
                return result instanceof Document ? XMLFormatHelper.toXml((Document) result) : String.valueOf(result);
            }
        }
        throw new NoSuchMethodException(name + " with " + args.size() + " arguments");
    }

    /** The class made as the host does: by its no-arg constructor, else from a view event with viewDocument. */
    private static Object create(Class<?> cls, Document viewDocument) throws Exception {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            // no no-arg constructor: made from a view event below
        }
        ViewEvent viewEvent = new ViewEvent(STATE_ID);
        viewEvent.setDocument(viewDocument);
        return cls.getConstructor(ViewEvent.class).newInstance(viewEvent);
    }

    private static Object[] convert(Class<?>[] types, List<String> args) {
        Object[] values = args.toArray();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == boolean.class) {
                values[i] = Boolean.valueOf(args.get(i));
            } else if (types[i] == int.class) {
                values[i] = Integer.valueOf(args.get(i));
            }
        }
        return values;
    }

    private static Map<String, String> pairs(List<String> args) {
        Map<String, String> pairs = new LinkedHashMap<String, String>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            pairs.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        return pairs;
    }

    private static Document read(String file) throws Exception {
        return new SAXReader().read(new File(file));
    }
}
