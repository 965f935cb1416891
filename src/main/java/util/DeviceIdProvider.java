/*
 * Reads only the first line and trims the whitespace around it. A missing file, a read error and
 * an empty file all give "" rather than null, because readLine's null result is mapped to "" as
 * well.
 */
package util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * files ディレクトリのファイル "BUNDLE_ID" に書いてある端末 ID (1 行目) を返す. 読めなければ "".
 */
public class DeviceIdProvider {

    public static String getDeviceId(Context context) {
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(context.getFilesDir(), "BUNDLE_ID")))) {
            String id = reader.readLine();
            return id == null ? "" : id.trim();
        } catch (IOException e) {
            return "";
        }
    }
}
