/*
 * Base for importers. A subclass receives parsed JSON through readJson, then appends its
 * content-provider operations to a shared batch in buildOperations. hasChanges defaults to false,
 * and readRawResource loads a bundled raw resource as text.
 */
package de.dorbefen.pendelbus.io;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.google.gson.JsonElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Abstract base class for all sorts of data importers.
 */
public abstract class DataImporter {

    protected Context context;

    public DataImporter(Context context) {
        this.context = context;
    }

    /**
     * Reads the raw resource to the end as UTF-8 in 1024-char chunks; the finally block closes the
     * reader even when a read throws.
     */
    public static String readRawResource(Context context, int resId)
            throws IOException {
        InputStream inputStream = context.getResources().openRawResource(resId);
        Reader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        final Writer writer = new StringWriter();
        final char[] buffer = new char[1024];
        try {
            for (int n; (n = in.read(buffer)) != -1; )
                writer.write(buffer, 0, n);
        } finally {
            in.close();
        }
        return writer.toString();
    }

    public abstract void readJson(JsonElement json);

    public abstract void buildOperations(ArrayList<ContentProviderOperation> batch);

    /**
     * Subclasses that do not override this report no changes.
     */
    public boolean hasChanges() {
        return false;
    }
}
