/*
 * Serves the pages and JSON endpoints of the player's built-in configuration server. It renders
 * the settings form, reports the current settings and applies posted forms to preferences.
 * parseForm decodes url-encoded bodies, and field, checked and choice turn the fields into values
 * that AppPrefs.put stores under the keys the settings UI reads. Update actions go through the
 * UpdateManager singleton, and uploads are written under the app's files directory, so both need
 * the static context to be set first. sendResponse writes each answer with a fixed header set that
 * announces Connection: close.
 */
package server;

import android.content.Context;
import android.text.TextUtils;

import app.update.download.UpdateTask;

import com.bumptech.glide.CommonUtils;
import com.melvedor.player.update.UpdateManager;
import com.melvedor.player.update.UpdateState;
import com.orhanobut.hawk.Hawk;

import data.AppPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The routes of the configuration web server (dispatched by androidx.activity.TargetRunnable case 12). Every
 * setter writes the same preference keys as the settings panel through AppPrefs, so the app
 * reacts through AppPrefs' subscribers. Handlers answer JSON: {"ok":true,...} or
 * {"ok":false,"error":...}.
 */
public final class ConfigWebServer {
    /** The largest playlist accepted, as in SettingsPanel.saveLocalPlaylist. */
    public static final long MAX_PLAYLIST_BYTES = 8L * 1024 * 1024;

    /** The application context, set by WebServer.start. */
    public static volatile Context context;

    /**
     * Holds only static members and is never instantiated.
     */
    private ConfigWebServer() {
    }

    public static void sendResponse(Socket socket, String body, int status, String contentType) throws IOException {
        // Content-Length counts UTF-8 bytes, not chars, so a body containing é (two bytes) still
        // matches what is written.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + statusText(status) + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n\r\n";
        OutputStream output = socket.getOutputStream();
        // The header text is ASCII and is written as ISO-8859-1, one byte per char. The body bytes
        // follow straight after the blank line.
        output.write(head.getBytes(StandardCharsets.ISO_8859_1));
        output.write(bytes);
        output.flush();
    }

    /**
     * Returns the status-line text that follows the HTTP version. Codes not listed, such as 500,
     * become "500 Error".
     */
    public static String statusText(int status) {
        switch (status) {
            case 200: return "200 OK";
            case 400: return "400 Bad Request";
            case 403: return "403 Forbidden";
            case 404: return "404 Not Found";
            case 413: return "413 Payload Too Large";
            case 415: return "415 Unsupported Media Type";
            case 431: return "431 Request Header Fields Too Large";
            default: return status + " Error";
        }
    }

    /** True when a browser sent the request from a page of another host or port than this server. */
    public static boolean isCrossSite(String origin, String host) {
        // A request without an Origin header is not treated as cross-site.
        if (origin == null || origin.isEmpty()) {
            return false;
        }
        try {
            URI uri = new URI(origin);
            // An origin without a host, such as the literal null that browsers send from sandboxed
            // or file pages, counts as cross-site.
            if (uri.getHost() == null) {
                return true;
            }
            String authority = uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
            return !authority.equalsIgnoreCase(host);
        } catch (Exception e) {
            // Any origin that fails to parse is treated as cross-site.
            return true;
        }
    }

    /**
     * Builds the whole settings page from the current preferences. Each form posts to a /config
     * route, and its field names match what the setter below it reads.
     */
    public static String renderIndexPage() {
        String epgPreference = AppPrefs.getEpgPreference();
        int opacity = AppPrefs.getSidebarOpacity();
        int decodeMode = AppPrefs.getVideoDecodeMode();
        String file = AppPrefs.getM3uFilePath();
        StringBuilder page = new StringBuilder();
        page.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Player settings</title>")
                .append("<style>body{font-family:sans-serif;background:#111;color:#eee;max-width:40em;margin:1em auto}")
                .append("form{border:1px solid #444;padding:.6em;margin:.6em 0}input[type=text]{width:100%}</style>")
                .append("</head><body><h1>Player settings</h1>")
                .append("<p>Current settings as JSON: <a href=\"/config/get\" style=\"color:#6cf\">/config/get</a></p>");
        // Stored values are HTML-encoded before they go into attribute values or text, so quotes
        // or angle brackets in a URL cannot break the markup.
        page.append("<form method=\"post\" action=\"/config/m3u-url\"><b>Playlist URL</b>")
                .append("<input type=\"text\" name=\"url\" value=\"").append(TextUtils.htmlEncode(Hawk.get("app_m3u_url", ""))).append("\">")
                .append("<button>Save</button></form>");
        // Only the file name is shown, never the full stored path.
        page.append("<form method=\"post\" action=\"/config/m3u-file-upload\" enctype=\"multipart/form-data\"><b>Import playlist file</b> (")
                .append(TextUtils.isEmpty(file) ? "none imported" : TextUtils.htmlEncode(new File(file).getName()))
                .append(")<br><input type=\"file\" name=\"file\"><button>Upload</button></form>");
        page.append("<form method=\"post\" action=\"/config/m3u-file-clear\"><b>Imported playlist file</b> ")
                .append("<button>Remove</button></form>");
        page.append("<form method=\"post\" action=\"/config/epg-url\"><b>EPG URL</b>")
                .append("<input type=\"text\" name=\"url\" value=\"").append(TextUtils.htmlEncode(Hawk.get("app_epg_url", ""))).append("\">")
                .append("<button>Save</button></form>");
        // Any stored preference other than m3u or user, including null, checks Automatic, so
        // exactly one button is always selected.
        page.append("<form method=\"post\" action=\"/config/epg-preference\"><b>EPG source</b><br>")
                .append(radio("preference", "auto", "Automatic", "auto".equals(epgPreference) || (!"m3u".equals(epgPreference) && !"user".equals(epgPreference))))
                .append(radio("preference", "m3u", "From the playlist", "m3u".equals(epgPreference)))
                .append(radio("preference", "user", "EPG URL", "user".equals(epgPreference)))
                .append("<button>Save</button></form>");
        // A stored opacity other than 1 or 2 shows Translucent, so an out-of-range value still
        // selects a single button. The decoder radios below follow the same pattern.
        page.append("<form method=\"post\" action=\"/config/display\"><b>Display</b><br>Sidebar: ")
                .append(radio("sidebar_opacity", "0", "Translucent", opacity != 1 && opacity != 2))
                .append(radio("sidebar_opacity", "1", "Semi-transparent", opacity == 1))
                .append(radio("sidebar_opacity", "2", "Opaque", opacity == 2))
                .append("<br>").append(checkbox("epg_display", "Programme titles in the channel list", Hawk.get("app_epg_display_enabled", Boolean.TRUE)))
                .append("<button>Save</button></form>");
        page.append("<form method=\"post\" action=\"/config/channels\"><b>Channels</b><br>")
                .append(checkbox("merge_same_name", "Merge channels with the same name", Hawk.get("app_merge_same_name_channels", Boolean.TRUE)))
                .append("<br>").append(checkbox("catchup_badge", "Catch-up badge", AppPrefs.isCatchupBadgeEnabled()))
                .append("<button>Save</button></form>");
        // Any render mode other than 1 is shown as Surface.
        page.append("<form method=\"post\" action=\"/config/playback\"><b>Playback</b> (applies after a restart)<br>Render: ")
                .append(radio("render_mode", "0", "Surface", AppPrefs.getVideoRenderMode() != 1))
                .append(radio("render_mode", "1", "Texture", AppPrefs.getVideoRenderMode() == 1))
                .append("<br>Decoder: ")
                .append(radio("decode_mode", "0", "Automatic", decodeMode != 1 && decodeMode != 2))
                .append(radio("decode_mode", "1", "Hardware", decodeMode == 1))
                .append(radio("decode_mode", "2", "Software", decodeMode == 2))
                .append("<br>").append(checkbox("tunneling", "Tunneled playback", Hawk.get("app_video_tunneling", Boolean.FALSE)))
                .append("<button>Save</button></form>");
        page.append("<form method=\"post\" action=\"/config/update-settings\"><b>Updates</b><br>")
                .append(checkbox("auto_check", "Check for updates daily", AppPrefs.isUpdateAutoCheckEnabled()))
                .append("<button>Save</button></form>");
        page.append("<form method=\"post\" action=\"/config/update-check\"><button>Check for update now</button></form>");
        page.append("<form method=\"post\" action=\"/config/update-install\"><button>Install the available update</button></form>");
        return page.append("</body></html>").toString();
    }

    /**
     * Reports the same settings as JSON, grouped into the nested objects m3u_file, playback,
     * display, channels and update, plus the app version.
     */
    public static String getConfigJson() throws JSONException {
        String file = AppPrefs.getM3uFilePath();
        JSONObject json = new JSONObject();
        json.put("m3u_url", Hawk.get("app_m3u_url", ""));
        json.put("epg_url", Hawk.get("app_epg_url", ""));
        json.put("epg_preference", AppPrefs.getEpgPreference());
        JSONObject m3uFile = new JSONObject();
        m3uFile.put("path", file);
        m3uFile.put("name", TextUtils.isEmpty(file) ? "" : new File(file).getName());
        // exists is false when the path is empty or the file is no longer there, so a client can
        // tell that a stored path is stale.
        m3uFile.put("exists", !TextUtils.isEmpty(file) && new File(file).isFile());
        json.put("m3u_file", m3uFile);
        json.put("epg_m3u_embedded", new JSONArray(AppPrefs.getM3uEmbeddedEpgUrls()));
        JSONObject playback = new JSONObject();
        playback.put("render_mode", AppPrefs.getVideoRenderMode());
        playback.put("decode_mode", AppPrefs.getVideoDecodeMode());
        playback.put("tunneling", Hawk.get("app_video_tunneling", Boolean.FALSE).booleanValue());
        json.put("playback", playback);
        JSONObject display = new JSONObject();
        display.put("sidebar_opacity", AppPrefs.getSidebarOpacity());
        display.put("epg_display", Hawk.get("app_epg_display_enabled", Boolean.TRUE).booleanValue());
        json.put("display", display);
        JSONObject channels = new JSONObject();
        channels.put("merge_same_name", Hawk.get("app_merge_same_name_channels", Boolean.TRUE).booleanValue());
        channels.put("catchup_badge", AppPrefs.isCatchupBadgeEnabled());
        json.put("channels", channels);
        // updateJson supplies status, error_reason and available_version, and auto_check and
        // last_check_ms are added to that same object.
        JSONObject update = updateJson();
        update.put("auto_check", AppPrefs.isUpdateAutoCheckEnabled());
        update.put("last_check_ms", Hawk.get("app_update_last_check_ms", Long.valueOf(0L)).longValue());
        json.put("update", update);
        // Without a context, as before WebServer.start has run, the version fields fall back to ""
        // and 0 instead of failing.
        android.content.pm.PackageInfo info = context != null ? CommonUtils.getPackageInfo(context) : null;
        json.put("app_version", info != null && info.versionName != null ? info.versionName : "");
        json.put("app_version_code", info != null ? info.versionCode : 0);
        return json.toString();
    }

    public static String setM3uUrl(String body) {
        // The url field is trimmed and stored. A body without the field stores an empty string,
        // because field falls back to "".
        AppPrefs.put("app_m3u_url", field(body, "url", "").trim());
        return ok();
    }

    public static String setEpgUrl(String body) {
        AppPrefs.put("app_epg_url", field(body, "url", "").trim());
        return ok();
    }

    public static String setEpgPreference(String body) {
        String preference = field(body, "preference", "");
        // Only the three literal values are stored. Anything else, including a missing field, is
        // answered with an error and leaves the preference unchanged.
        if (!"auto".equals(preference) && !"m3u".equals(preference) && !"user".equals(preference)) {
            return error("preference must be auto, m3u or user");
        }
        AppPrefs.put("app_epg_preference", preference);
        return ok();
    }

    /** The same as the panel's clear button: deletes the imported copy and empties the path. */
    public static String clearM3uFile() {
        String path = AppPrefs.getM3uFilePath();
        if (!TextUtils.isEmpty(path)) {
            // The result of delete is ignored, so the path is emptied even if the file was already
            // gone.
            new File(path).delete();
        }
        AppPrefs.put("app_m3u_file_path", "");
        return ok();
    }

    /** Render mode 0/1, decode mode 0/1/2 and tunneling; they apply on the next start of the app. */
    public static String setPlayback(String body) {
        Map<String, String> form = parseForm(body);
        // choice returns -1 for an absent field, meaning keep the stored value, and null for an
        // invalid one. Example: render_mode=2 gives null, and the whole request is refused before
        // anything is written.
        Integer render = choice(form, "render_mode", 1);
        Integer decode = choice(form, "decode_mode", 2);
        if (render == null || decode == null) {
            return error("render_mode must be 0 or 1, decode_mode 0, 1 or 2");
        }
        if (render >= 0) {
            AppPrefs.put("app_video_render_mode", render);
        }
        if (decode >= 0) {
            AppPrefs.put("app_video_decode_mode", decode);
        }
        // Tunneling has no keep-stored case. A browser omits an unticked checkbox, so a post
        // without this field turns tunneling off.
        AppPrefs.put("app_video_tunneling", checked(form, "tunneling"));
        return ok();
    }

    public static String setDisplay(String body) {
        Map<String, String> form = parseForm(body);
        // Example: sidebar_opacity=1 stores 1, a missing field keeps the current opacity, and
        // sidebar_opacity=5 or x returns the error.
        Integer opacity = choice(form, "sidebar_opacity", 2);
        if (opacity == null) {
            return error("sidebar_opacity must be 0, 1 or 2");
        }
        if (opacity >= 0) {
            AppPrefs.put("app_sidebar_opacity", opacity);
        }
        AppPrefs.put("app_epg_display_enabled", checked(form, "epg_display"));
        return ok();
    }

    public static String setChannels(String body) {
        Map<String, String> form = parseForm(body);
        // Both flags follow the checkbox rule, so a post that lacks one of the fields turns that
        // option off.
        AppPrefs.put("app_merge_same_name_channels", checked(form, "merge_same_name"));
        AppPrefs.put("app_catchup_badge", checked(form, "catchup_badge"));
        return ok();
    }

    public static String setUpdateSettings(String body) {
        AppPrefs.put("app_update_auto_check", checked(parseForm(body), "auto_check"));
        return ok();
    }

    /** Queues a manifest check as the panel's update button does; answers the state before it. */
    public static String checkForUpdate() throws JSONException {
        UpdateManager manager = UpdateManager.getInstance();
        // The task only runs later on the manager's executor. This method never checks whether a
        // check is already queued or running.
        manager.executor.execute(new UpdateTask(manager, context, 2));
        return new JSONObject().put("ok", true).put("update", updateJson()).toString();
    }

    /** Installs a downloaded update, or downloads the offered one and installs it once verified. */
    public static String installUpdate() throws JSONException {
        UpdateManager manager = UpdateManager.getInstance();
        UpdateState state = manager.state;
        // Status 6 goes straight to install and status 4 to a download. Every other status is
        // refused with an error and nothing is started.
        if (state.status == 6) {
            manager.install(context);
        } else if (state.status == 4) {
            // The flag is set before download is called, so it is already in place by the time the
            // download could finish.
            manager.installWhenVerified = true;
            manager.download(context);
        } else {
            return error("no update is available to install");
        }
        return new JSONObject().put("ok", true).put("update", updateJson()).toString();
    }

    /**
     * Imports a playlist sent as the first file part of a multipart/form-data body, or as the field
     * "content" of a form, into files/playlists/local.m3u (at most 8 MiB, else the current copy
     * stays) and points app_m3u_file_path at it.
     */
    public static String uploadM3uFile(String contentType, byte[] body) throws IOException, JSONException {
        byte[] data;
        // Lower-casing is only for the type test. The original contentType goes to firstFilePart
        // so that the case-sensitive boundary stays intact.
        String type = contentType.toLowerCase(Locale.US);
        if (type.startsWith("multipart/form-data")) {
            data = firstFilePart(contentType, body);
            if (data == null) {
                return error("no file part in the upload");
            }
        } else {
            // Any other type, usually application/x-www-form-urlencoded, is decoded as UTF-8 and
            // its content field is re-encoded to bytes. A body without that field yields zero
            // bytes and gets the empty-file error.
            data = field(new String(body, StandardCharsets.UTF_8), "content", "").getBytes(StandardCharsets.UTF_8);
        }
        if (data.length == 0) {
            return error("the playlist file is empty");
        }
        // Example: a 9,000,000-byte file exceeds 8,388,608 and is refused before the existing
        // local.m3u is touched.
        if (data.length > MAX_PLAYLIST_BYTES) {
            return error("the playlist file is larger than 8 MiB");
        }
        // The file name never changes, so each upload overwrites the previous import. context must
        // already be set, or this line throws a NullPointerException.
        File playlist = new File(new File(context.getFilesDir(), "playlists"), "local.m3u");
        // The result of mkdirs is ignored. If the directory cannot be made, the FileOutputStream
        // below fails with an IOException that reaches the caller.
        playlist.getParentFile().mkdirs();
        try (OutputStream output = new FileOutputStream(playlist)) {
            output.write(data);
        }
        // The path is stored only after the write has completed, so a failed write leaves the
        // preference as it was.
        AppPrefs.put("app_m3u_file_path", playlist.getAbsolutePath());
        return new JSONObject().put("ok", true).put("bytes", data.length).toString();
    }

    /**
     * Close errors are swallowed because the socket is being abandoned anyway.
     */
    public static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** The content of the first part that carries a filename (or else the first part), or null. */
    static byte[] firstFilePart(String contentType, byte[] body) {
        // The parameter name is found ignoring case, but its value is cut from the original string
        // because boundaries are case-sensitive.
        int at = contentType.toLowerCase(Locale.US).indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        // 9 is the length of "boundary=", and anything after the next ';' is dropped. Example:
        // multipart/form-data; boundary="abc"; x=1 gives abc once the quotes are stripped.
        String boundary = contentType.substring(at + 9).split(";")[0].trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        // ISO-8859-1 maps every byte to one char, so indices in the text are byte offsets.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        // Remembers the first part seen, which is returned when no part carries a filename.
        byte[] first = null;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length();
            // A delimiter followed directly by "--" is the closing one, so no more parts follow.
            if (text.startsWith("--", headersStart)) {
                break;
            }
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            // The part ends at CRLF plus the delimiter, searched from the end of its headers. If
            // the headers never end, the loop breaks on the next line anyway.
            int next = text.indexOf("\r\n" + delimiter, headersEnd < 0 ? headersStart : headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            // The content runs from just after the blank line to just before the CRLF of the next
            // delimiter. Example: headers end at 100 and that CRLF is at 150, so bytes 104 to 149
            // (46 bytes) are copied from the original body.
            byte[] content = new byte[next - headersEnd - 4];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            // Only the part's own header text is searched, so a file part wins even when text
            // fields come before it.
            if (text.substring(headersStart, headersEnd).toLowerCase(Locale.US).contains("filename=")) {
                return content;
            }
            if (first == null) {
                first = content;
            }
            // next + 2 skips the CRLF, so the loop resumes exactly at the next delimiter.
            start = next + 2;
        }
        return first;
    }

    /**
     * Splits a url-encoded body on '&' and then on the first '='. URLDecoder turns '+' into a
     * space and %XX escapes into UTF-8 characters. A repeated name keeps its last value, and a
     * bare "a" without '=' maps to an empty string.
     */
    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            try {
                form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
                // A field with a broken %-escape is left out.
            }
        }
        return form;
    }

    private static String field(String body, String name, String fallback) {
        // Parses the whole body on every call. The setters that read several fields parse once and
        // use the map instead.
        String value = parseForm(body).get(name);
        return value != null ? value : fallback;
    }

    /** A form checkbox: absent means off, as browsers send it. */
    private static boolean checked(Map<String, String> form, String name) {
        String value = form.get(name);
        // Any value other than 0, false or off (the words ignoring case) counts as ticked. So 1,
        // on and true all turn the option on, and so does the empty value from "name=".
        return value != null && !value.equals("0") && !value.equalsIgnoreCase("false") && !value.equalsIgnoreCase("off");
    }

    /** -1 when the field is absent (keep the stored value), null when it is not 0..max. */
    private static Integer choice(Map<String, String> form, String name, int max) {
        String value = form.get(name);
        if (value == null) {
            return -1;
        }
        try {
            // The value is trimmed before parsing, so " 1 " gives 1. 3 with a max of 2, or a
            // non-number, gives null.
            int number = Integer.parseInt(value.trim());
            return number >= 0 && number <= max ? number : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONObject updateJson() throws JSONException {
        // A missing available version is sent as "", so the JSON always carries all three keys.
        UpdateState state = UpdateManager.getInstance().state;
        return new JSONObject()
                .put("status", state.status)
                .put("error_reason", state.errorReason)
                .put("available_version", state.availableVersionName != null ? state.availableVersionName : "");
    }

    private static String ok() {
        return "{\"ok\":true}";
    }

    private static String error(String message) {
        try {
            // If building the JSON throws, the fallback still keeps the {"ok":false} shape that
            // clients expect.
            return new JSONObject().put("ok", false).put("error", message).toString();
        } catch (JSONException e) {
            return "{\"ok\":false}";
        }
    }

    private static String radio(String name, String value, String label, boolean checked) {
        // name, value and label are inserted without encoding, so only fixed literals may be
        // passed.
        return "<label><input type=\"radio\" name=\"" + name + "\" value=\"" + value + "\""
                + (checked ? " checked" : "") + "> " + label + "</label> ";
    }

    private static String checkbox(String name, String label, boolean checked) {
        // A ticked box always submits 1, which checked reads as on. An unticked box submits
        // nothing, which reads as off.
        return "<label><input type=\"checkbox\" name=\"" + name + "\" value=\"1\""
                + (checked ? " checked" : "") + "> " + label + "</label> ";
    }
}
