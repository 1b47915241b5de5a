/*
 * Reads a release manifest over HTTPS and turns it into a status object for the page plus an
 * optional download link. fetch reads at most 64 KiB without following redirects, checks the
 * schema, package and version fields, and compares versionCode with the installed one. An apkUrl
 * is accepted only over https on the manifest's host and port with a path ending in .apk. Every
 * network, parse or check failure is caught and returned as one "error" result, so callers always
 * receive a Result.
 */
package com.ralsatia.finanzas;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ReleaseChannel {
    /**
     * download is non-null only when data has status "available".
     */
    static final class Result {
        final JSONObject data;
        final Uri download;
        Result(JSONObject result, Uri apk) { data = result; download = apk; }
    }

    static JSONObject result(String status, String message) {
        JSONObject value = new JSONObject();
        try { value.put("status", status); value.put("message", message); } catch (Exception ignored) {}
        return value;
    }

    /**
     * Requires https, a host, no user info and no fragment.
     */
    private static boolean secure(URI value) {
        return "https".equalsIgnoreCase(value.getScheme()) && value.getHost() != null
            && value.getUserInfo() == null && value.getFragment() == null;
    }

    /**
     * Fills in the default port so an explicit :443 and an absent port compare equal.
     */
    private static int port(URI value) { return value.getPort() < 0 ? 443 : value.getPort(); }

    static Result fetch(String channel, String expectedPackage, int currentVersion) {
        HttpsURLConnection manifest = null;
        try {
            URI manifestUri = new URI(channel); if (!secure(manifestUri)) throw new IllegalArgumentException();
            manifest = (HttpsURLConnection) manifestUri.toURL().openConnection();
            manifest.setConnectTimeout(6000); manifest.setReadTimeout(6000);
            // With redirects off, a 3xx is not 200 and ends as an error, so only the configured
            // URL is read.
            manifest.setInstanceFollowRedirects(false); manifest.setUseCaches(false);
            manifest.setRequestProperty("Accept", "application/json");
            if (manifest.getResponseCode() != 200) throw new IOException();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream input = manifest.getInputStream()) {
                byte[] buffer = new byte[4096]; int read, total = 0;
                while ((read = input.read(buffer)) != -1) {
                    // The total is checked before writing, so more than 65,536 bytes are never
                    // buffered.
                    total += read; if (total > 65536) throw new IOException(); out.write(buffer, 0, read);
                }
            }
            JSONObject json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            // Missing or mistyped fields throw from getInt or getString and end as an error.
            if (json.getInt("schema") != 1 || !expectedPackage.equals(json.getString("applicationId")))
                throw new IllegalArgumentException();
            int build = json.getInt("versionCode"); String name = json.getString("versionName");
            // The version name must be three dotted numbers, such as 1.4.0; "1.4" or "1.4.0-beta"
            // are refused.
            if (build <= 0 || !name.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) throw new IllegalArgumentException();
            // An equal or lower build, such as 132 against an installed 132, reports "current".
            if (build <= currentVersion)
                return new Result(result("current", "Tienes la última versión disponible en este canal."), null);
            // A relative apkUrl is resolved against the manifest's location before the host and
            // port checks.
            URI apk = manifestUri.resolve(json.getString("apkUrl"));
            if (!secure(apk) || !manifestUri.getHost().equalsIgnoreCase(apk.getHost())
                || port(manifestUri) != port(apk) || !apk.getPath().endsWith(".apk"))
                throw new IllegalArgumentException();
            JSONObject data = result("available",
                "Hay una actualización disponible. Descárgala e instálala sin desinstalar RALSATIA.");
            data.put("version", name); String notes = json.optString("notes", "");
            // Notes are cut to at most 2000 characters.
            data.put("notes", notes.substring(0, Math.min(notes.length(), 2000)));
            return new Result(data, Uri.parse(apk.toASCIIString()));
        } catch (Exception ignored) {
            return new Result(result("error", "No se pudo comprobar la versión. Revisa tu conexión o inténtalo más tarde."), null);
        } finally { if (manifest != null) manifest.disconnect(); }
    }
}
