/*
 * Checks, under Robolectric, the SDK's pure mapping rules with inputs built by hand and no server
 * involved. WebAPI.getError turns thrown failures into code strings, and ErrorMsg builds error
 * codes and sign-up messages from HTTP replies. AccountApi.entity2Error turns an Entity into an
 * ErrorCode, and EntityRequest.buildCommonParams encodes a multi-value form. reply() fakes the
 * JSON answers that the ErrorMsg cases read.
 */
package com.normezo.passport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.normezo.passport.api.error.ErrorMsg;
import com.normezo.passport.entity.Entity;
import com.normezo.passport.error.ArgumentError;
import com.normezo.passport.net.EntityRequest;
import com.normezo.passport.net.WebAPI;
import com.normezo.passport.net.tools.LinkedMultiValueMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

/**
 * The rules the account jobs rest on: error codes from failures and replies, and the form body.
 */
@RunWith(RobolectricTestRunner.class)
public class PassportRulesTest {

    /**
     * Gives the mappers a UTF-8 JSON body with a JSON content type, as a real answer would have;
     * the final false leaves the not-modified flag unset.
     */
    private static NetworkResponse reply(int status, String json) {
        return new NetworkResponse(status, json.getBytes(StandardCharsets.UTF_8),
                Collections.singletonMap("Content-Type", "application/json; charset=utf-8"), false);
    }

    @Test
    public void failuresMapToTheSdksErrorCodes() {
        assertEquals("0108", WebAPI.getError(new WebAPI.ServiceError("0108")));
        // A failure wrapped in an ExecutionException is still coded by its cause, here the
        // timeout.
        assertEquals("C050003", WebAPI.getError(new ExecutionException(new TimeoutError())));
        assertEquals("C020001", WebAPI.getError(new NoConnectionError()));
        assertEquals("C050000", WebAPI.getError(new AuthFailureError()));
        assertEquals("C050001", WebAPI.getError(new ParseError()));
        assertEquals("C050002", WebAPI.getError(new ServerError()));
        assertEquals("C020005", WebAPI.getError(new ArgumentError()));
        // A plain VolleyError and a cause that no rule recognises both fall back to C020000.
        assertEquals("C020000", WebAPI.getError(new VolleyError()));
        assertEquals("C020000", WebAPI.getError(new ExecutionException(new IllegalStateException())));
    }

    @Test
    public void aServerErrorIsCodedByStatusAndBusinessCode() {
        // When the body has a code, the error code joins the status and that code with a colon, so
        // 400 and 3 give 400:3; an empty object (next line) leaves only the status.
        assertEquals("400:3", ErrorMsg.mapErrMsg4ServerError(new ServerError(reply(400, "{\"code\":3}"))).getErrorCode());
        assertEquals("400", ErrorMsg.mapErrMsg4ServerError(new ServerError(reply(400, "{}"))).getErrorCode());
        // The ExecutionException is unwrapped here too, so the status 401 of the inner ServerError
        // is read.
        assertEquals("401", ErrorMsg.mapErrMsg4ServerError(
                new ExecutionException(new ServerError(reply(401, "{}")))).getErrorCode());
        // A ServerError without a response has no status to read, so it gets the same code that
        // WebAPI.getError gives it.
        assertEquals("C050002", ErrorMsg.mapErrMsg4ServerError(new ServerError()).getErrorCode());
    }

    @Test
    public void aSignUpReplyGivesItsOwnMessageOrTheOneOfItsCode() {
        // Code 4 with no message field yields the fixed text kept for that code.
        assertEquals("Missing/invalid/expired security code for phone # registration.",
                ErrorMsg.mapErrMsg4SignupRsp(reply(400, "{\"code\":4}")));
        // A message in the body wins over the text for its code.
        assertEquals("taken", ErrorMsg.mapErrMsg4SignupRsp(reply(400, "{\"code\":1,\"message\":\"taken\"}")));
        // A body that is not JSON falls back to the text for status 400.
        assertEquals("Bad Request.", ErrorMsg.mapErrMsg4SignupRsp(reply(400, "not json")));
        // For status 429 the status text is used even though the body carries code 4, so the
        // status decides before the body code does.
        assertEquals("Too Many Requests", ErrorMsg.mapErrMsg4SignupRsp(reply(429, "{\"code\":4}")));
    }

    @Test
    public void onlyAMutuallyExclusiveLoginCarriesItsTime() {
        Entity entity = new Entity();
        entity.setErrorCode("0108");
        entity.setMutime("12:00");
        entity.setUserId("7");
        // With code 0108, both the time and the user id are copied into the ErrorCode.
        ErrorCode error = AccountApi.entity2Error(entity);
        assertEquals("12:00", error.getMutime());
        assertEquals("7", error.getUserId());

        // The same entity with 0101 drops the time, so the error code, not whether a time is set,
        // decides whether it is kept.
        entity.setErrorCode("0101");
        assertNull(AccountApi.entity2Error(entity).getMutime());
        // A null entity maps to the generic C020000 instead of throwing.
        assertEquals("C020000", AccountApi.entity2Error(null).getErrorCode());
    }

    @Test
    public void aFormRepeatsAFieldForEachValue() {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("token", "access");
        form.add("phone_number", "+86 138");
        form.add("token", "refresh");
        form.add("skipped", 5);
        // Both token values come first because values are grouped under their key in the order
        // keys were first added. The Integer under skipped does not appear in the body. The plus
        // sign and the space are form-encoded as %2B and +.
        assertEquals("token=access&token=refresh&phone_number=%2B86+138",
                EntityRequest.buildCommonParams(form, "UTF-8").toString());
    }
}
