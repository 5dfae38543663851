/*
 * Fills a CallData from a pjsua_call_info snapshot. It turns the SWIG enum wrappers for invite and
 * media state into their int values and the call role into an incoming flag.
 */
package unnamed;

import org.pjsip.pjsua.pjsip_role_e;
import org.pjsip.pjsua.pjsua_call_info;

/**
 * Copies the stack's call info into the app's call model.
 */
public final class CallInfoParser {

    /** Id, account, invite state, media status, conference slot (kept in confSlot), remote URI and role. */
    public static void parseInto(CallData callData, pjsua_call_info info) {
        callData.callId = info.getId();
        callData.accountIndex = info.getAcc_id();
        callData.state = info.getState().swigValue();
        callData.mediaState = info.getMedia_status().swigValue();
        callData.confSlot = info.getConf_slot();
        callData.setUri(PjStrUtils.toJavaString(info.getRemote_info()));
        // Reads address after setUri, so setUri must run first.
        callData.remoteUri = callData.address;
        // UAS is the answering side, so the call came in.
        callData.incoming = info.getRole() == pjsip_role_e.PJSIP_ROLE_UAS;
    }
}
