/*
 * Holds app-wide values in one companion object: HTML-formatted subscription promotion texts,
 * subscription product ids, a list of store product details, outbound link strings and short event
 * name strings. Every member is a var, so it is shared mutable state that any caller can read or
 * reassign at runtime. Nothing here loads or checks the values.
 */
package co.torrivik.screentime.helpers

import com.android.billingclient.api.SkuDetails

class Constants {

    companion object {


        /**
         * The text is HTML markup with &amp; entities and <br></br> breaks, so it only shows bold
         * text and line breaks when it is parsed as HTML before display.
         */
        var SUBSCRIBE_MSG =
            "<b>Access all premium features </b> &amp; increase your productivity. Stay focused &amp; do what the most worth to you.<br></br><br></br>Pro Features:<br></br><br></br>" +
                    "1. Unlock <b>App Limits</b> to limit each app usage<br></br>2. Unlock <b>Downtime</b> feature to set no phone usage period<br></br>" +
                    "3. Unlock <b>Allow Apps</b> feature to allow important apps during downtime"

        /**
         * This is the same HTML style as SUBSCRIBE_MSG, listing three features as A to C, each
         * with an example line.
         */
        var SUBSCRIBE_MSG_FIRST =
            "<b>Pro Features:<br></br><br><b>A. Set Usage Limit to each app.</b><br></br> For example: Allow Netflix App for daily 1hr.<br></br><br></br>" +
                    "<b>B. Set Downtime & stay away from phone.</b><br></br> For example: Set 8pm to 9am as Downtime for better sleep & morning meditation.<br></br><br></br>" +
                    "<b>C. Set important apps as Always Allowed.</b><br></br> For example: Banking apps, e-ticketing apps etc."


        /**
         * There are four subscription product ids; because the field is a var array, both the
         * reference and its entries can be changed by any caller.
         */
        var skuIds = arrayOf("3_months", "6_months","1_year","7_trail")

        /**
         * Starts empty, so readers must handle the empty case until the store's products are
         * filled in.
         */
        var skuDetailsListApp: MutableList<SkuDetails> = emptyList<SkuDetails>().toMutableList()

        /**
         * These are link and contact strings for the app's social pages, blog, rating page,
         * privacy policy and support.
         */
        var instagram = "https://www.instagram.com/sample_app/"

        var twitter = "https://twitter.com/sample_app"
        var facebook = "https://www.facebook.com/sampleapp"
        var linkedIn = "https://www.linkedin.com/company/00000000/admin/"
        var blog = "https://www.app.example/blog"
        var appLink = "http://bit.ly/sampleappratings"
        var privacyPolicy = "https://www.app.example/privacy-policy"
        var email = "support@app.example"


        /**
         * These are event name strings; each value is the name with its casing kept, and the four
         * follow names are lowercase unlike the rest.
         */
        var subscription_Pop_up = "Subscription_Pop_up"
        var signup_successful = "Signup_successful"
        var signin_successful = "Signin_successful"
        var rate_Us = "Rate_Us"
        var forgot_PIN_verify = "Forgot_PIN_verify"
        var forgot_PIN_send = "Forgot_PIN_send"
        var reset_PIN = "Reset_PIN"
        var blog_post_read = "Blog_post_read"
        var set_PIN_successful = "Set_PIN_successful"
        var profile_settings = "Profile_settings"
        var request_a_new_feature = "Request_a_new_feature"
        var privacy_policy = "Privacy_policy"
        var logout = "Logout"
        var blog_view = "Blog_view"
        var share = "Share"
        var facebook_follow = "facebook_follow"
        var instagram_follow = "instagram_follow"
        var twitter_follow = "twitter_follow"
        var linkedin_follow = "linkedin_follow"

        /**
         * These name the three statistics ranges: today, the last 7 days and the last 30 days.
         */
        var today_stat = "Today_stat"
        var last_7_days_stat = "Last_7_days_stat"
        var last_30_days_stat = "Last_30_days_stat"

        /**
         * These name the three pro features that the subscription texts describe.
         */
        var app_Limits = "App_Limits"
        var always_Allowed = "Always_Allowed"
        var downtime = "Downtime"
    }


}
