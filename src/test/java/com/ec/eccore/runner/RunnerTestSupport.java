package com.ec.eccore.runner;

import java.io.File;
import java.net.URL;

import org.junit.Before;

/** Gives each test a database of its own and finds test files under src/test/resources. */
public abstract class RunnerTestSupport {
    private static int databases = 0;

    @Before
    public void freshDatabase() {
        // A new in-memory database name per test isolates its rows; DB_CLOSE_DELAY=-1 keeps the
        // database between connections.
        System.setProperty("ec.db.url", "jdbc:h2:mem:test" + (++databases)
                + ";MODE=Oracle;DB_CLOSE_DELAY=-1;NON_KEYWORDS=KEY,OFFSET,VALUE");
    }

    protected static String file(String resource) throws Exception {
        URL url = RunnerTestSupport.class.getResource("/" + resource);
        return new File(url.toURI()).getPath();
    }
}
