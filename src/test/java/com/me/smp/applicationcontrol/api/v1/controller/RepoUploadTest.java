/*
 * Uploads executables to the repository endpoint as hand-built multipart bodies. It then checks
 * that the reply carries the file name and SHA-256 of the content, and that the hash table keeps
 * one row for each distinct content.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.smp.applicationcontrol.HostTestSupport;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RepoUploadTest {

    private static HttpResponse<String> upload(String fileName, String bytes) throws Exception {
        String boundary = "j2-upload-boundary";
        // Multipart layout: parts are separated by CRLF, the file part is named exeFile, and the
        // closing boundary ends with "--".
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"exeFile\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n" + bytes + "\r\n--" + boundary + "--\r\n";
        // Sends the multipart type with its boundary, then the versioned media type of the upload
        // resource.
        return HostTestSupport.call("POST", "/api/1.0/repodata/uploadExe", "multipart/form-data; boundary=" + boundary,
                "application/addExecutableDataToRepo.v1+json", body);
    }

    private static String sha256(String bytes) throws Exception {
        // Hashes the UTF-8 bytes of the same string that was sent; HexBinaryAdapter writes
        // upper-case hex, so the server's hash must match in that case.
        return new HexBinaryAdapter().marshal(MessageDigest.getInstance("SHA-256").digest(bytes.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void uploadedExecutableIsHashedIntoTheRepositoryOnceForEachContent() throws Exception {
        // The add-on is enabled before the upload, since the upload runs only with the add-on
        // switched on.
        HostTestSupport.enableAddonAsHostWouldAfterLicensing();
        String fern = "MZ fern upload bytes", other = "MZ other upload bytes";
        HttpResponse<String> response = upload("fern.exe", fern);
        assertEquals(200, response.statusCode(), response.body());
        JSONObject bean = new JSONObject(response.body());
        assertEquals("fern.exe", bean.getString("fileName"));
        assertEquals(sha256(fern), bean.getString("sha256Hash"));

        // Same content again; the query below would list fern.exe twice if the second upload added
        // a row.
        assertEquals(200, upload("fern.exe", fern).statusCode());
        assertEquals(200, upload("other.exe", other).statusCode());
        String hashes = "('" + sha256(fern) + "', '" + sha256(other) + "')";
        // Rows are selected by the two hashes and sorted by name, so the expected list holds
        // exactly one row for each content.
        assertEquals("[fern.exe, other.exe]", HostTestSupport.rows("SELECT FILE_NAME FROM ACPFileHashDetails WHERE SHA256_HASH IN " + hashes
                + " ORDER BY FILE_NAME").stream().map(row -> row.getString("FILE_NAME")).toList().toString());
    }
}
