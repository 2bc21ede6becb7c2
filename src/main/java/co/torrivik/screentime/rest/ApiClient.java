package co.torrivik.screentime.rest;

import android.os.Handler;
import android.os.Looper;

import co.torrivik.screentime.R;
import co.torrivik.screentime.controllers.App;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds SBAppInterface once, against the server address of R.string.server_url.
 */
public class ApiClient {

    private static SBAppInterface sbAppInterface;

    public static synchronized SBAppInterface getSbAppInterface() {
        if (sbAppInterface == null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(App.application.getString(R.string.server_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    // callbacks on the main thread, as the screens expect (also off-device)
                    .callbackExecutor(mainHandler::post)
                    .build();
            sbAppInterface = retrofit.create(SBAppInterface.class);
        }
        return sbAppInterface;
    }
}
