/*
 * Lists the GTD message type codes and tests whether a string names one.
 */
package com.cisco.voicebrowser.script.gtd;

public enum EGtdMsgType {
    ACM, ANM, APM, CMC, CMQ, CMJ, CPG, CHI, CFN, CON, COT, DRS, EXM, FAC, FAA, FAR, FRQ, FOT, GPL, IDQ, IDR, INF, INR, IAM, LOP, NRM, NOT, OVM, PAM, REL, RLC, RES, SAM, SGM, SUS, UNR, UUM, MNI, INVALID;

    public static boolean contains(String name) {
        try {
            // Matching is exact and case-sensitive, so 'iam' is not found.
            EGtdMsgType.valueOf(name);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
