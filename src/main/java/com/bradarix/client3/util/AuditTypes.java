/*
 * Lists the audit event kinds. Each one pairs the numeric type code, which is sent to the server
 * and used to look up stored events, with a sync frequency of SYNCH_ONCE or SYNCH_DAY.
 */
package com.bradarix.client3.util;

public enum AuditTypes {
    AUDIT_TYPE_NO_ANDROID_ID(1, Constants.SYNCH_ONCE),
    AUDIT_TYPE_SERVER_NO_REPLY(2, Constants.SYNCH_DAY),
    AUDIT_TYPE_NO_RESULT_RETURNED_WORDS(3, Constants.SYNCH_DAY),
    AUDIT_TYPE_COPY_TO_CLIPBOARD_WORDS(4, Constants.SYNCH_DAY),
    AUDIT_TYPE_SEND_TO_WECHAT_WORDS(5, Constants.SYNCH_DAY);

    private int value;
    private int syncFrequency;
    public int getSyncFrequency() {
        return syncFrequency;
    }
    AuditTypes(int value, int syncFrequency) {
        this.value = value;
        this.syncFrequency = syncFrequency;
    }
    public int getValue() { return value; }

}
