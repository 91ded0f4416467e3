// Stand-in for com.testin.agent.e.a of Testin's crash SDK, which is not served. Written from
// com.testin.agent.a.d: keeps a crash record on the device and gives the bodies of reports.
package com.testin.agent.e;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class a {

    /**
     * Appends the crash to testin_crash.log in the app's files folder, one JSON object a line.
     */
    public static void a(Context context, com.testin.agent.b.a crashinfo) {
        File file = new File(context.getFilesDir(), "testin_crash.log");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8")) {
            writer.write(crashinfo.toJSONObject() + "\n");
        } catch (IOException e) {
            Log.w("Testin", "cannot write " + file, e);
        }
    }

    /**
     * Body of a "submit" report: the record.
     */
    public static Object a(com.testin.agent.b.a crashinfo) {
        return crashinfo.toJSONObject();
    }

    /**
     * Body of an "exception" report: the record.
     */
    public static Object b(com.testin.agent.b.a crashinfo) {
        return crashinfo.toJSONObject();
    }
}
