package com.ec.prod.co.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.Cloner;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import org.dom4j.Document;
import org.dom4j.Element;

/** 
* This class wraps the paramater specified Class.
* When the Action is requested, all objects whose status differs
* from the status of the action element are removed from the document.
* This causes the doc to be compatible
* with the implementation of the BusionessAction standard which depends
* on all of the elements having the same status.
* 
*/

public class WrapMultiBusinessAction extends AbstractBusinessAction {

	public WrapMultiBusinessAction() {
		super();
	}

    /**
     * Runs one group of wrapped actions for each "status.action" arg, matched without regard to
     * case, in document order. Processing stops at the first response with status 2, whose text
     * and code are copied into the returned response.
     */
    public Object execute(java.sql.Connection conn) throws BusinessActionExecuteException {
		UserEventResponse result = null;
        boolean errorHasOccured = false;
        String actionType = "";
        String argumentType = "";

        UserEventResponse res = new UserEventResponse();
        res.setText("");
        res.setStatusCode(0);

        try {
        	    Iterator iArg = screenArgXML.elementIterator("arg");
        	    while (iArg.hasNext()) {
                Element prmArg = (Element) iArg.next();
                argumentType = prmArg.attributeValue("name");

                if (argumentType.equalsIgnoreCase("status.action")) {

                    actionType = prmArg.attributeValue("value");

                    // execute the actions  		
	                    // an error may have occured on a previous iteration
	                    if (!errorHasOccured) {
	                        result = handleAction(conn,prmArg,actionType);
	                    }
	
	                    if (!errorHasOccured) {
	                        // A null result, for example from an arg with no action elements,
	                        // counts as success. Statuses other than 2 do not stop processing.
	                        errorHasOccured = result != null ? result.getStatusCode() == 2 : false;

	                        // error has occured
	                        if (errorHasOccured) {
	                            res.setText(result.getText());
	                            res.setStatusCode(result.getStatusCode());
	                            return res;
	                        }
	                    }
                }
            }
            return res;
        } catch (Exception e) {
            // Every failure, including those already thrown by handleAction, surfaces with this
            // one message.
            throw new BusinessActionExecuteException("Error parsing document");
        }

    }

    /**
     * Each "action" child is instantiated by class name and needs an accessible no-argument
     * constructor. Classes that are not a BusinessAction are skipped silently. Only the last
     * action's response is returned.
     */
    private UserEventResponse handleAction(java.sql.Connection conn, Element actionElement,String actionType) throws BusinessActionExecuteException {
        UserEventResponse result = null;
        String classActionName = "";
        long startTime = 0;

        try {
            Iterator iAction = actionElement.selectNodes("action").iterator();
        	    while (iAction.hasNext()) {
                Element prmAction = (Element) iAction.next();
                classActionName = prmAction.attributeValue("class");
                Class cls = Class.forName(classActionName);
                Object businessActionClass = cls.newInstance();
                if (businessActionClass instanceof BusinessAction) {
                    BusinessAction businessAction = (BusinessAction) businessActionClass;

                    if (businessAction instanceof AbstractBusinessAction) {
                        // tell the action what parameters it should have
                        ((AbstractBusinessAction) businessAction).setScreenArgXML(prmAction);
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("Executing Wrapped-BusinessAction: [" + classActionName + "]");

                        //-- just for performance startup;
                        startTime = System.currentTimeMillis();
                    }

                    // save the actual user event document
                    Document originalUserEventDoc = userEvent.getDocument();
                    if (log.isDebugEnabled()) log.debug("Actual user-event document :\n" + XMLFormatHelper.toXml(originalUserEventDoc));

                    // modify the actual user event document to hold only the objects with the action's status
                    userEvent.setDocument(getCustomUserEventDoc(actionType));
                    if (log.isDebugEnabled()) log.debug("Modified user-event document to be passed to business action :\n" + XMLFormatHelper.toXml(userEvent.getDocument()));

                    //Call the action with the global userEvent
                    businessAction.init(userEvent);   // throws UnableToMakeBusinessAction
                    result = (UserEventResponse) businessAction.execute(conn);

                    // reset the instance variable document back to normal
                    userEvent.setDocument(originalUserEventDoc);
                    if (log.isDebugEnabled()) log.debug("Reset document back to actual :\n" + XMLFormatHelper.toXml(userEvent.getDocument()));

                    if (log.isDebugEnabled()) {
                        log.debug("Done executing Wrapped-BusinessAction: [" + classActionName + "] in [" + (System.currentTimeMillis() - startTime) + "ms]");
                        }
                }
            }
        } catch (ClassNotFoundException ce) {
            log.fatal("BusinessAction class " + classActionName + " not found.",ce);
            throw new BusinessActionExecuteException("BusinessAction class " + classActionName + " not found.");
        } catch (InstantiationException ie) {
            log.fatal("BusinessAction class " + classActionName + " could not be instantiated.",ie);
            throw new BusinessActionExecuteException("BusinessAction class " + classActionName + " could not be instantiated.");
        }catch (IllegalAccessException ae) {
            log.fatal("BusinessAction class " + classActionName + " could not be accessed.",ae);
            throw new BusinessActionExecuteException("BusinessAction class " + classActionName + " could not be accessed.");
        }catch (UnableToMakeBusinessAction ue) {
            log.fatal("BusinessAction class " + classActionName + " could not be executed.",ue);
            throw new BusinessActionExecuteException("BusinessAction class " + classActionName + " could not be executed.");
        } catch (IOException ioe) {
				// A failure to serialize the document for debug output is only logged; whatever
				// result has been set so far is returned.
				log.warn("Exception :",ioe);
        } catch (ExecutionException ex) {
            String msg = "Cannot execute BusinessAction " + classActionName;
            getLogger().warn(msg);
            throw new BusinessActionExecuteException(msg, ex);
        }

        return result;
    }

    /**
     * Returns a copy of the user event document without the objects
     * whose status differs from the given action type.
     *
     * @param actionType the status of the objects to keep
     */
    private Document getCustomUserEventDoc(String actionType) {

    	  Cloner cloner = new Cloner();
    	  // Works on a clone so that the shared user event document keeps every object.
    	  Document ueDoc = (Document)cloner.clone(userEvent.getDocument());
        
        // WE WANT TO DELETE ALL OBJECTS FROM THE DOCUMENT THAT HAVE
        // A STATUS THAT DIFFERS FROM THE STATUS SPECIFIED
        String xpathExpr = "";
        try {
        	
	    if ((actionType != null) && (!actionType.equals(""))) {
                // For "create" this gives /data/object[not(@status='create')]. That also removes
                // objects with no status attribute, since not() is true when the attribute is
                // absent.
                xpathExpr = "/data/object[not(@status='" + actionType + "')]";
                if (log.isDebugEnabled()) log.debug("XPath expression is: " + xpathExpr);
            } // if

            Iterator elemIt = ueDoc.getRootElement().selectNodes(xpathExpr).iterator();
            while (elemIt.hasNext()) {
                Element remElem = (Element) elemIt.next();
                if (log.isDebugEnabled()) log.debug("Removing = \n" + remElem.asXML());
                remElem.detach();
            } // while
            if (log.isDebugEnabled()) log.debug("Document after element removal :\n" + XMLFormatHelper.toXml(ueDoc));

        } catch (IOException ioe) {
            log.warn("Exception :",ioe);
        }

        return ueDoc;
    } // method: getCustomUserEventDoc
    
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
    // The base init stores the event; the document dump runs only when debug logging is on.
    super.init(userEvent);
    if (log.isDebugEnabled()) {
      try {
        log.debug("UserEvent xml = " + XMLFormatHelper.toXml(userEvent.getDocument()));
      } catch (IOException e) {
        throw new UnableToMakeBusinessAction("Error parsing document");
      }
    }
  }


} // class: WrapMultiBusinessAction
