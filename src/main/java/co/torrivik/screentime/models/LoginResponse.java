/*
 * Gson model for the server's JSON reply: a numeric status code, a message, and a list of user
 * records under the data key. The models are filled from JSON rather than built by hand, and the
 * SBAppInterface calls return them parsed.
 */
package co.torrivik.screentime.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LoginResponse {

    /**
     * Boxed Integer, so it stays null when the reply has no code key.
     */
    @SerializedName("code")
    @Expose
    public Integer code;
    @SerializedName("message")
    @Expose
    public String message;
    @SerializedName("data")
    @Expose
    public List<Data> data = new ArrayList<>();

    public class Data {

        @SerializedName("id")
        @Expose
        public String id;
        @SerializedName("firstname")
        @Expose
        public String firstname;
        @SerializedName("lastname")
        @Expose
        public String lastname;
        @SerializedName("email")
        @Expose
        public String email;
        @SerializedName("photo")
        @Expose
        public String photo;
        @SerializedName("password")
        @Expose
        public String password;
        @SerializedName("sub_news_status")
        @Expose
        public String sub_news_status;

    }
}
