/*
 * Parses an option response object into Content entries, a list of error messages and a status
 * string, all inside the constructor. The getters return the live lists, and the setters store the
 * given list object itself. The contents array is optional, while e_msg and status must be present
 * or construction fails with JSONException.
 */
package jp.co.bravazo.android.fortune_lib.model.option;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json bean for option data with review request text #contents elements.
 */
public class Option {

    private static final String TAG = Option.class.getSimpleName();

    private static final String JSON_KEY_CONTENTS = "contents";
    private static final String JSON_KEY_E_MSG = "e_msg";
    private static final String JSON_KEY_STATUS = "status";

    private static final String JSON_KEY_REVIEW_REQUEST_TEXT = "review_request_text";

    /**
     * Both lists start empty, so a response whose contents is absent or null leaves an empty list
     * rather than null.
     */
    private List<Content> contents = new ArrayList<>();
    private List<String> e_msg = new ArrayList<>();
    private String status;

    public Option(JSONObject json) throws JSONException {
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // skips the loop. Each element that is present must be an object with a
        // review_request_text value, or getJSONObject or getString throws JSONException.
        if (!json.isNull(JSON_KEY_CONTENTS)) {
            JSONArray array = json.getJSONArray(JSON_KEY_CONTENTS);
            int size = array.length();
            for (int i = 0; i < size; i++) {
                Content cont = new Content();
                cont.setReview_request_text(array.getJSONObject(i).getString(JSON_KEY_REVIEW_REQUEST_TEXT));
                this.contents.add(cont);
            }
        }

        // Unlike contents, e_msg has no null check: a missing or null e_msg makes getJSONArray
        // throw JSONException, which aborts the constructor.
        JSONArray array = json.getJSONArray(JSON_KEY_E_MSG);
        int size = array.length();
        for (int i = 0; i < size; i++) {
            e_msg.add(array.getString(i));
        }

        // status is required as well: getString throws JSONException when the key is missing, even
        // after contents and e_msg have been filled.
        this.status = json.getString(JSON_KEY_STATUS);
    }

    public List<Content> getContents() {
        return contents;
    }

    public void setContents(List<Content> contents) {
        this.contents = contents;
    }

    public List<String> getE_msg() {
        return e_msg;
    }

    public void setE_msg(List<String> e_msg) {
        this.e_msg = e_msg;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Option{");
        sb.append("contents=").append(contents);
        sb.append(", e_msg=").append(e_msg);
        sb.append(", status='").append(status).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
