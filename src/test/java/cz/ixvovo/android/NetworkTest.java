package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.CallPrihlaseniResult;
import cz.ixvovo.android.model.PrihlaseniVysledek;
import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType;
import cz.ixvovo.android.network.NetworkUtils;

public class NetworkTest extends AppTest {

	private static JSONObject login(String name, String password) throws Exception {
		return new JSONObject().put("jmeno", name).put("heslo", password).put("verze_aplikace", 4).put("typ_aplikace", 0);
	}

	@Test
	public void loginSavesTheSession() throws Exception {
		Answer answer = call(KJPDARequestType.login, login("demo", "Demo2024"));
		CallPrihlaseniResult result = NetworkUtils.INSTANCE.parse(answer.response, CallPrihlaseniResult.class);
		assertEquals(PrihlaseniVysledek.OK, PrihlaseniVysledek.get(result.PrihlaseniVysledek));
		String session = Utils.getSessionId(KJPda.getApplication());
		assertFalse(session.isEmpty());
		assertEquals(session, answer.response.getString("SessionID"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		Answer answer = call(KJPDARequestType.login, login("demo", "wrong"));
		CallPrihlaseniResult result = NetworkUtils.INSTANCE.parse(answer.response, CallPrihlaseniResult.class);
		assertEquals(PrihlaseniVysledek.SpatneHeslo, PrihlaseniVysledek.get(result.PrihlaseniVysledek));
	}

	@Test
	public void endedSessionLogsInAgainAndReplaysTheCall() throws Exception {
		SharedSettingsHelper.INSTANCE.saveValueString("userNameSave", "demo");
		SharedSettingsHelper.INSTANCE.saveValueString("passwordSave", "Demo2024");
		Utils.saveSessionId("ended", KJPda.getApplication());
		Answer answer = call(KJPDARequestType.seznamVozidel, new JSONObject());
		assertEquals(0, answer.response.getInt("Status"));
		assertTrue(answer.response.getJSONArray("Vozidla").length() >= 3);
		assertFalse("ended".equals(Utils.getSessionId(KJPda.getApplication())));
	}
}
