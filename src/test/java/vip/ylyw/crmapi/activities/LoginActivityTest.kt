package vip.ylyw.crmapi.activities

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.TestApp.Companion.waitFor

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Test
    fun loginWithOneGardenOpensItsDetail() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etAccount).setText("zhangsan")
        login.findViewById<EditText>(R.id.etPassword).setText("123456")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        waitFor { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(GardenDetailActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
    }
}
