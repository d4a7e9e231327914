/*
 * Sends one bitmap to the server as a multipart form POST. setImage and setFileName must be called
 * before uploadImage. uploadImage compresses the image to JPEG, adds the account's credentials for
 * non-guest users and hands the request to enqueueRequest. The listener then gets the parsed reply
 * or an error object.
 */
package com.velrazo.croberts.mantis.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import com.velrazo.croberts.mantis.session.Account;

/**
 * Uploads an image to the server as a multipart form request.
 */
public class ImageUploader extends ServerRequest
{
    private Bitmap image;
    private String fileName;

    /**
     * Without a network connection the listener gets the no-internet error at once, on the calling
     * thread, and nothing is sent.
     */
    public void uploadImage(String endpoint, JSONObject params)
    {
        if (!ServerRequest.isNetworkAvailable())
        {
            if (listener != null)
            {
                listener.onResponse(getNoInternetError());
            }
            return;
        }
        String uploadUrl = baseUrl + endpoint;
        MediaType mediaType = MediaType.parse("image/jpeg");

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 85 on the 0–100 JPEG scale.
        image.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();

        MultipartBody.Builder multiBody = new MultipartBody.Builder();
        multiBody.setType(MultipartBody.FORM);
        // fileName is the form field name. The uploaded file name is a fresh unique id plus .jpg,
        // shaped like <15 random chars>_<millis>_<n>.jpg.
        multiBody.addFormDataPart(fileName, RandomId.generateUniqueId() + ".jpg",
                RequestBody.create(mediaType, byteArray));
        // Add auth parameters
        Account account = Account.current();
        // Guests upload without credentials.
        if (!account.isGuest())
        {
            multiBody.addFormDataPart("user_pk", account.getUserPk() + "");
            multiBody.addFormDataPart("user_secret_key", account.getUserSecretKey());
        }
        MultipartBody requestBody = multiBody.build();

        Request.Builder builder = new Request.Builder();
        builder.url(uploadUrl);
        builder.post(requestBody);
        Request request = builder.build();

        // A new client with 30-second connect, read and write timeouts is built for each upload.
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        client.connectTimeout(30, TimeUnit.SECONDS);
        client.readTimeout(30, TimeUnit.SECONDS);
        client.writeTimeout(30, TimeUnit.SECONDS);
        enqueueRequest(client.build(), request);
    }

    public void setImage(Bitmap image)
    {
        this.image = image;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }
}
