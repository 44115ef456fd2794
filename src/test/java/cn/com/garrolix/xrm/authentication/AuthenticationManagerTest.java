/*
 * Checks AuthenticationManager's password grant against the test server: the right password yields
 * both an access and a refresh token, and a wrong one throws a RuntimeException that carries the
 * server's message. AboutusActivity only serves as the context that getInstance needs.
 */
package cn.com.garrolix.xrm.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.com.garrolix.xrm.ServerTestCase;
import cn.com.garrolix.xrm.setting.AboutusActivity;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationManagerTest extends ServerTestCase {

    @Test
    public void passwordGrantGivesTokenOrServerMessage() throws Exception {
        AboutusActivity activity = Robolectric.buildActivity(AboutusActivity.class).setup().get();
        AuthenticationManager manager = AuthenticationManager.getInstance(activity);

        // The first argument packs several '#'-separated fields into one string, and it is passed
        // unchanged.
        AccessTokenModel token = manager.authSync("zhangsan#0#device-a", "Pass1234");
        assertNotNull(token.getAccessToken());
        assertNotNull(token.getRefreshToken());

        try {
            manager.authSync("zhangsan#0#device-a", "wrong");
            fail("a wrong password must fail");
        } catch (RuntimeException e) {
            assertEquals("用户名或密码错误", e.getMessage());
        }
    }
}
