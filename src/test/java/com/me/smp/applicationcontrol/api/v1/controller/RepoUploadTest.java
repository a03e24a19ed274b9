package com.me.smp.applicationcontrol.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.smp.applicationcontrol.HostTestSupport;
import java.net.http.HttpResponse;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RepoUploadTest {

    @Test
    void uploadedExecutableReachesTheControllerWhichStoresNoFileAndSaysSo() throws Exception {
        String boundary = "j2-upload-boundary";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"exeFile\"; filename=\"tool.exe\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\nMZ\u0090\u0000\r\n--" + boundary + "--\r\n";
        HttpResponse<String> response = HostTestSupport.call("POST", "/api/1.0/repodata/uploadExe", "multipart/form-data; boundary=" + boundary,
                "application/addExecutableDataToRepo.v1+json", body);
        // the file part is read through SecurityRequestWrapper; the controller keeps no executable and answers so
        assertEquals(500, response.statusCode());
        JSONObject error = new JSONObject(response.body());
        assertEquals("GENERIC0001", error.getString("error_code"));
        assertEquals("No File is Present in the Request", error.getString("error_description"));
    }
}
