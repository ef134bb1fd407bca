/*
 * Turns an integer transfer outcome code into its result name.
 */
package com.cisco.voicebrowser.result;

public class VBTransferResult {
    private int transferValue = 2;

    public VBTransferResult(int val) {
        this.transferValue = val;
    }

    /**
     * Codes 0 through 9 each map to one name. Any other value, such as 12 or -1, returns
     * "invalid", the same as code 2.
     */
    public String getTransferResult() {
        String transferResult = "invalid";
        switch(this.transferValue) {
            case 0:
                transferResult = "success";
                break;
            case 1:
                transferResult = "busy";
                break;
            case 2:
                transferResult = "invalid";
                break;
            case 3:
                transferResult = "noanswer";
                break;
            case 4:
                transferResult = "dropped";
                break;
            case 5:
                transferResult = "near_end_disconnect";
                break;
            case 6:
                transferResult = "maxtime_disconnect";
                break;
            case 7:
                transferResult = "far_end_disconnect";
                break;
            case 8:
                transferResult = "caller_disconnect";
                break;
            case 9:
                transferResult = "unknown";
        }

        return transferResult;
    }
}
