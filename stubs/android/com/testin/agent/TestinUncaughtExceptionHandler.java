// Stand-in for TestinUncaughtExceptionHandler of Testin's crash SDK (com.testin.agent), which is not
// served. Written from com.testin.agent.a.d: an app hook called after a crash has been recorded.
package com.testin.agent;

public interface TestinUncaughtExceptionHandler {
    void testinUncaughtException();
}
