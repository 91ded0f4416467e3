// Stand-in for com.testin.agent.b.c of Testin's crash SDK, which is not served. Written from
// com.testin.agent.a.d: the crash records kept on the device, one JSON object a line in
// testin_crash.log of the app's files folder, oldest first.
package com.testin.agent.b;

import android.content.Context;
import android.util.Log;

import com.testin.agent.c.n;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class c {

    private static final String TAG = "Testin";
    private static final String FILE_NAME = "testin_crash.log";

    private final File mFile;

    public c(Context context) {
        mFile = new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * Adds a record after the others.
     */
    public synchronized void save(JSONObject record) {
        List<String> records = records();
        records.add(record.toString());
        write(records);
    }

    /**
     * The oldest saved record as an "exception" report, or null when none is saved.
     */
    public synchronized n b() {
        List<String> records = records();
        if (records.isEmpty()) {
            return null;
        }
        try {
            n report = new n();
            report.a("exception");
            report.b(new JSONObject(records.get(0)));
            return report;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The record at index (-1: the oldest, the one b() gives) was sent: it is removed.
     */
    public synchronized void a(int index) {
        List<String> records = records();
        int i = index < 0 ? 0 : index;
        if (i < records.size()) {
            records.remove(i);
            write(records);
        }
    }

    /**
     * Sending the record at index (-1: the oldest) failed: it moves to the end, so the next report
     * carries another one.
     */
    public synchronized void b(int index) {
        List<String> records = records();
        int i = index < 0 ? 0 : index;
        if (i < records.size()) {
            records.add(records.remove(i));
            write(records);
        }
    }

    private List<String> records() {
        List<String> records = new ArrayList<>();
        if (!mFile.exists()) {
            return records;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(mFile), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.length() > 0) {
                        records.add(line);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + mFile, e);
        }
        return records;
    }

    private void write(List<String> records) {
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(mFile), "UTF-8");
            try {
                for (String record : records) {
                    writer.write(record);
                    writer.write('\n');
                }
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + mFile, e);
        }
    }
}
