/*
 * Checks that UserJsonBean turns the server's user JSON into self and partner ProfileJsonBeans
 * with parsed fields, and that a FortuneResult without a profile yields an empty profile.
 */
package jp.co.bravazo.android.fortune_lib.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.bravazo.android.fortune_lib.json.fortuneresult.FortuneResult;

@RunWith(RobolectricTestRunner.class)
public class UserJsonBeanTest {

    /**
     * A partner in server form: sex as "female", blood type "01" and birth place "13" are all
     * strings.
     */
    private static final String PROFILE = "{\"key\":\"p1\",\"name\":\"はなこ\",\"birthday\":\"19900305\","
            + "\"sex\":\"female\",\"sei_kanji\":\"山田\",\"mei_kanji\":\"花子\",\"sei_kana\":\"やまだ\","
            + "\"mei_kana\":\"はなこ\",\"blood_type\":\"01\",\"birth_time\":\"0930\",\"birth_place\":\"13\"}";

    @Test
    public void serverProfilesBecomeSelfAndPartnerBeans() throws Exception {
        // The user id is nested under "$id"; partners are an object keyed by profile key.
        JSONObject user = new JSONObject("{\"_id\":{\"$id\":\"u1\"},\"token\":\"t1\",\"profile\":{"
                + "\"self\":{\"key\":\"self\",\"name\":\"たろう\",\"sex\":\"male\",\"birthday\":\"19800101\"},"
                + "\"partners\":{\"p1\":" + PROFILE + "}}}");

        UserJsonBean bean = new UserJsonBean(user);

        assertEquals("u1", bean.getId());
        assertTrue(bean.hasSelfProfile());
        assertEquals("male", bean.getSelfProfile().getStrEngSex());
        ProfileJsonBean partner = bean.getPartnerProfile("p1");
        // toString returns the profile's name.
        assertEquals("はなこ", partner.toString());
        // "female" is read as sex 1, blood type "01" as 1, and the birth place stays the string
        // "13".
        assertEquals(1, partner.getSex());
        assertEquals("female", partner.getStrEngSex());
        assertEquals(1, partner.getBloodType());
        assertEquals("0930", partner.getBirthTime());
        assertEquals("13", partner.getBirthPlace());
        assertEquals("山田", partner.getLastNameKanji());
        // One self profile plus one partner gives two profiles.
        assertEquals(2, bean.getAllProfile().size());
    }

    @Test
    public void missingProfileIsEmpty() throws Exception {
        FortuneResult result = new FortuneResult(new JSONObject("{\"_id\":{\"$id\":\"r1\"}}"));
        // A result holding only an id still returns a profile, with empty nickname and sex text
        // and age 0.
        ProfileJsonBean empty = result.getiProfile();

        assertEquals("", empty.getNickname());
        assertEquals("", empty.getStrEngSex());
        assertEquals(0, empty.getAge());
    }
}
