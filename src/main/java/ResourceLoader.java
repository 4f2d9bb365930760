import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads the resources at the jar root, each named by its decimal id ("/36"). Texts are one UTF-8
 * file per language ("/t0", "/t1", ...), a line per text id; "/l" lists the languages as
 * "code name" lines. The language in use follows SaveData value 2.
 */
public final class ResourceLoader {
    private static String[] languageCodes;
    private static String[] languageNames;
    private static String[] texts;
    private static int loadedLanguage = -1;

    public static void load() {
        String[] lines = readLines("/l");
        languageCodes = new String[lines.length];
        languageNames = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            int space = lines[i].indexOf(' ');
            languageCodes[i] = lines[i].substring(0, space);
            languageNames[i] = lines[i].substring(space + 1);
        }
        loadedLanguage = -1;
        getString(0);
    }

    public static void unload() {
        texts = null;
        loadedLanguage = -1;
    }

    public static String[] getLanguageNames() {
        return languageNames;
    }

    /**
     * The language that matches the device locale, -1 when none does.
     */
    public static int getLocaleLanguage() {
        String locale = System.getProperty("microedition.locale");
        for (int i = 0; locale != null && i < languageCodes.length; i++)
            if (locale.startsWith(languageCodes[i]))
                return i;
        return -1;
    }

    /**
     * Loads the texts of one language. SaveData value 2 is left as it is.
     */
    public static void selectLanguage(int language) {
        texts = readLines("/t" + language);
    }

    public static String getString(int id) {
        // The stage-22 list writes value 2 without selecting, so the texts follow it here.
        if (SaveData.getIntValue(2) != loadedLanguage) {
            loadedLanguage = SaveData.getIntValue(2);
            selectLanguage(loadedLanguage);
        }
        if (texts == null || id < 0 || id >= texts.length)
            return "";
        return texts[id];
    }

    /**
     * Replaces %0, %1, ... in the text with the arguments.
     */
    public static String getFormatted(int id, String[] args) {
        String text = getString(id);
        for (int i = 0; i < args.length; i++) {
            String mark = "%" + i;
            int at;
            while ((at = text.indexOf(mark)) != -1)
                text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
        }
        return text;
    }

    public static Image loadImage(int id) {
        if (id == -1)
            return null;
        try {
            return Image.createImage("/" + (id & 0x7fffffff));
        } catch (Exception e) {
            return null;
        }
    }

    public static DataInputStream openStream(int id) {
        return new DataInputStream(ResourceLoader.class.getResourceAsStream("/" + (id & 0x7fffffff)));
    }

    public static byte[] getBytes(int id) {
        return readAll("/" + (id & 0x7fffffff));
    }

    private static byte[] readAll(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = ResourceLoader.class.getResourceAsStream(name);
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
        } catch (Exception e) {
        }
        return out.toByteArray();
    }

    private static String[] readLines(String name) {
        String all;
        try {
            all = new String(readAll(name), "UTF-8");
        } catch (Exception e) {
            all = "";
        }
        Vector lines = new Vector();
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end == -1)
                end = all.length();
            String line = all.substring(start, end);
            if (line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
