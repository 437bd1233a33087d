/*
 * Represents a signed-in user: an ID, a token, the user's own profile and a list of partner
 * profiles. One constructor restores only the ID and token from shared preferences and leaves the
 * self profile null. The other builds the full object from a server JSON response. hasSelfProfile
 * tells these two states apart. getAllProfile and getPartnerProfile(String) work over the self
 * profile and the partner list.
 */
package jp.co.bravazo.android.fortune_lib.json;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザーのJSONBean
 *
 */
public class UserJsonBean {
    // ユーザーID
    private String id = null;
    // トークン
    private String token = null;
    // 自分のプロフィール
    private ProfileJsonBean selfProfile = null;
    // パートナーのプロフィール
    private List<ProfileJsonBean> partnerProfile = null;

    /**
     * Restores only the stored ID and token. The self profile stays null, so hasSelfProfile
     * returns false, and the partner list starts empty.
     */
    public UserJsonBean(Context context) {
        // Reads the private "fortune_pref" file; a missing "user_id" or "user_token" key gives "".
        SharedPreferences shPref = context.getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
        this.id = shPref.getString("user_id", "");
        this.token = shPref.getString("user_token", "");

        this.partnerProfile = new ArrayList<ProfileJsonBean>();
    }

    /**
     * Requires "_id" with a nested "$id", plus "token", "profile" and "profile.self"; any of them
     * missing throws JSONException. "partners" is optional.
     */
    public UserJsonBean(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getJSONObject("_id").getString("$id");
        this.token = jsonObject.getString("token");
        JSONObject profile = jsonObject.getJSONObject("profile");

        JSONObject selfProfileJson = profile.getJSONObject("self");
        this.selfProfile = new ProfileJsonBean(selfProfileJson);

        this.partnerProfile = new ArrayList<ProfileJsonBean>();
        if (profile.has("partners")) {
            JSONObject partnerProfileJson = profile.getJSONObject("partners");
            // Each partner is stored under its own key. The keys themselves are dropped here, and
            // the list order follows the iteration order of keys(), which JSONObject does not
            // guarantee.
            for (Iterator<String> it = partnerProfileJson.keys(); it.hasNext(); ) {
                String key = it.next();
                ProfileJsonBean bean = new ProfileJsonBean(partnerProfileJson.getJSONObject(key));
                this.partnerProfile.add(bean);
            }
        }
    }

    /**
     * ユーザーIDを返す
     *
     * @return ユーザーID
     */
    public String getId() {
        return id;
    }

    /**
     * ユーザーIDをセットする
     *
     * @param id ユーザーID
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * トークンを返す
     *
     * @return トークン
     */
    public String getToken() {
        return token;
    }

    /**
     * トークンをセットする
     *
     * @param token トークン
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * 自分のプロフィールを返す
     *
     * @return 自分のプロフィール
     */
    public ProfileJsonBean getSelfProfile() {
        return selfProfile;
    }

    /**
     * 自分のプロフィールをセットする
     *
     * @param selfProfile 自分のプロフィール
     */
    public void setSelfProfile(ProfileJsonBean selfProfile) {
        this.selfProfile = selfProfile;
    }

    /**
     * パートナーのプロフィールリストを返す
     *
     * @return パートナーのプロフィールリスト
     */
    public List<ProfileJsonBean> getPartnerProfile() {
        // Returns the bean's own list, so changes made by the caller change this user.
        return partnerProfile;
    }

    /**
     * 指定したキーのプロフィール情報を取得する
     *
     * @param key プロフィールキー
     * @return プロフィール
     */
    public ProfileJsonBean getPartnerProfile(String key) {
        // Linear scan that returns the first partner whose profile key equals key, or null when
        // none match.
        ProfileJsonBean bean = null;
        for (ProfileJsonBean b : this.partnerProfile) {
            if (b.getProfileKey().equals(key)) {
                bean = b;
                break;
            }
        }
        return bean;
    }

    /**
     * パートナーのプロフィールリストをセットする
     *
     * @param partnerProfile パートナーのプロフィールリスト
     */
    public void setPartnerProfile(List<ProfileJsonBean> partnerProfile) {
        // Stores the given reference as is; later partner lookups and getAllProfile read this
        // list.
        this.partnerProfile = partnerProfile;
    }

    /**
     * 自分のプロフィールが設定されているかどうかを判定する
     *
     * @return 自分のプロフィールが設定されているかどうか
     */
    public boolean hasSelfProfile() {
        // プロフィールが設定されているかどうかはとりあえず自分のプロフィールがnullじゃないかで判定する
        return this.getSelfProfile() != null;
    }

    /**
     * 自分のプロフィールとパートナーのプロフィールをまとめて返す
     *
     * @return プロフィールリスト
     */
    public List<ProfileJsonBean> getAllProfile() {
        // Builds a new list with the self profile first and then the partners. After the
        // preferences constructor, the first element is null.
        List<ProfileJsonBean> allProfileList = new ArrayList<ProfileJsonBean>();
        allProfileList.add(this.selfProfile);
        allProfileList.addAll(this.partnerProfile);

        return allProfileList;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UserJsonBean{");
        sb.append("id='").append(id).append('\'');
        sb.append(", token='").append(token).append('\'');
        sb.append(", selfProfile=").append(selfProfile);
        sb.append(", partnerProfile=").append(partnerProfile);
        sb.append('}');
        return sb.toString();
    }
}
