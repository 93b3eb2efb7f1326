// Part of the theme servers' replacement: the shop's catalogue, plain data in
// stubs/server/catalogue/<id>/: item.json, the ThemeItem the shop lists, beside the files of the
// item's zip, made from them when first asked for. An item whose "files" names another folder
// (the templates share one) is zipped from that folder, and a folder "theme" in it becomes the
// zip's theme.zip.
package themeserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Catalogue {

    private static final File ROOT = new File("stubs/server/catalogue");
    private static final Map<String, byte[]> sZips = new ConcurrentHashMap<String, byte[]>();

    static List<JsonObject> items() throws IOException {
        List<JsonObject> items = new ArrayList<JsonObject>();
        File[] folders = ROOT.listFiles();
        if (folders != null) {
            java.util.Arrays.sort(folders);
            for (File folder : folders) {
                JsonObject item = item(folder.getName());
                if (item != null) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    static JsonObject item(String id) {
        File json = new File(ROOT, id + "/item.json");
        if (id == null || id.contains("/") || id.contains("..") || !json.isFile()) {
            return null;
        }
        try {
            JsonObject item = JsonParser.parseString(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            item.addProperty("id", Integer.parseInt(id));
            item.addProperty("fileSize", zip(id).length);
            return item;
        } catch (IOException e) {
            return null;
        }
    }

    /** The item's files (all but item.json) as a zip, paths relative to its folder. */
    static byte[] zip(String id) throws IOException {
        if (id == null || id.contains("/") || id.contains("..") || !new File(ROOT, id).isDirectory()) {
            return null;
        }
        byte[] cached = sZips.get(id);
        if (cached != null) {
            return cached;
        }
        JsonObject item = JsonParser.parseString(new String(Files.readAllBytes(new File(ROOT, id + "/item.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        Path base = new File(ROOT, item.has("files") ? item.get("files").getAsString() : id).toPath();
        byte[] zip = zipFolder(base, true);
        sZips.put(id, zip);
        return zip;
    }

    private static byte[] zipFolder(Path base, boolean top) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(base)) {
            for (Path p : (Iterable<Path>) files.sorted()::iterator) {
                String name = base.relativize(p).toString().replace(File.separatorChar, '/');
                if (top && name.equals("theme")) {
                    out.putNextEntry(new ZipEntry("theme.zip"));
                    out.write(zipFolder(p, false));
                    out.closeEntry();
                }
                if (Files.isDirectory(p) || (top && (name.equals("item.json") || name.startsWith("theme/")))) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(name));
                out.write(Files.readAllBytes(p));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A file of the catalogue, such as a preview image; null outside it. */
    static byte[] file(String path) throws IOException {
        File file = new File(ROOT, path);
        if (!file.getCanonicalPath().startsWith(ROOT.getCanonicalPath() + File.separator) || !file.isFile()) {
            return null;
        }
        return Files.readAllBytes(file.toPath());
    }
}
