/*
 * Maps each GTD parameter code to the ordered list of fields it carries. Only CGN, DIS and UUS
 * have specific fields. Every other constant, including INVALID and UNKNOWN, carries the single
 * DEFAULT field, whose string-copy type decodes a value by trimming it and keeping the text after
 * the first '='. getValue turns a name into a constant, and GtdNew uses it to decide whether an
 * unset property gets a new GtdParmListNew or stays not found.
 */
package com.cisco.voicebrowser.script.gtd;

import java.util.Arrays;
import java.util.List;

public enum EGtdParameter {
    /**
     * Calling party fields, in this order: NOA is a two-digit integer (encoding 3 gives '03',
     * anything over 99 gives ''). CNI and PI go through their enum maps, NPI and SI are single
     * digits (encoding 12 gives ''), and NUMBER holds telephone digits.
     */
    CGN(Arrays.asList(EGtdField.NOA, EGtdField.CNI, EGtdField.NPI, EGtdField.PI, EGtdField.SI, EGtdField.NUMBER)),
    /**
     * DIS has one free-text INFO field, copied as a string.
     */
    DIS(Arrays.asList(EGtdField.INFO)),
    /**
     * UUS has PD, a single digit, and DAT, hex-encoded bytes. Encoding DAT casts the value to
     * String, so any other type throws ClassCastException.
     */
    UUS(Arrays.asList(EGtdField.PD, EGtdField.DAT)),

    /**
     * Generic parameters keep the raw value: decoding ' 1=abc ' gives 'abc', 'abc' stays 'abc',
     * and 'x=' gives the empty string.
     */
    ADI(Arrays.asList(EGtdField.DEFAULT)),
    ATP(Arrays.asList(EGtdField.DEFAULT)),
    APP(Arrays.asList(EGtdField.DEFAULT)),
    ACL(Arrays.asList(EGtdField.DEFAULT)),
    BCI(Arrays.asList(EGtdField.DEFAULT)),
    BVN(Arrays.asList(EGtdField.DEFAULT)),

    BSG(Arrays.asList(EGtdField.DEFAULT)),
    CCS(Arrays.asList(EGtdField.DEFAULT)),
    CDI(Arrays.asList(EGtdField.DEFAULT)),
    CDT(Arrays.asList(EGtdField.DEFAULT)),
    OCT(Arrays.asList(EGtdField.DEFAULT)),
    CHI(Arrays.asList(EGtdField.DEFAULT)),

    CMI(Arrays.asList(EGtdField.DEFAULT)),
    CRF(Arrays.asList(EGtdField.DEFAULT)),

    CTN(Arrays.asList(EGtdField.DEFAULT)),
    CTR(Arrays.asList(EGtdField.DEFAULT)),

    CDN(Arrays.asList(EGtdField.DEFAULT)),
    CPN(Arrays.asList(EGtdField.DEFAULT)),
    CIN(Arrays.asList(EGtdField.DEFAULT)),
    CGL(Arrays.asList(EGtdField.DEFAULT)),
    CPC(Arrays.asList(EGtdField.DEFAULT)),

    CID(Arrays.asList(EGtdField.DEFAULT)),
    CSI(Arrays.asList(EGtdField.DEFAULT)),
    CSP(Arrays.asList(EGtdField.DEFAULT)),

    CAI(Arrays.asList(EGtdField.DEFAULT)),
    CCN(Arrays.asList(EGtdField.DEFAULT)),
    CHN(Arrays.asList(EGtdField.DEFAULT)),

    CIC(Arrays.asList(EGtdField.DEFAULT)),
    GIC(Arrays.asList(EGtdField.DEFAULT)),

    COL(Arrays.asList(EGtdField.DEFAULT)),
    CNF(Arrays.asList(EGtdField.DEFAULT)),
    CNN(Arrays.asList(EGtdField.DEFAULT)),
    CNR(Arrays.asList(EGtdField.DEFAULT)),
    CTI(Arrays.asList(EGtdField.DEFAULT)),

    COR(Arrays.asList(EGtdField.DEFAULT)),
    ECI(Arrays.asList(EGtdField.DEFAULT)),
    EGR(Arrays.asList(EGtdField.DEFAULT)),
    EVI(Arrays.asList(EGtdField.DEFAULT)),
    FAI(Arrays.asList(EGtdField.DEFAULT)),
    FCI(Arrays.asList(EGtdField.DEFAULT)),

    FVN(Arrays.asList(EGtdField.DEFAULT)),

    GEA(Arrays.asList(EGtdField.DEFAULT)),
    GED(Arrays.asList(EGtdField.DEFAULT)),
    GEN(Arrays.asList(EGtdField.DEFAULT)),

    GNO(Arrays.asList(EGtdField.DEFAULT)),
    GRF(Arrays.asList(EGtdField.DEFAULT)),
    GCI(Arrays.asList(EGtdField.DEFAULT)),
    HTR(Arrays.asList(EGtdField.DEFAULT)),
    HOC(Arrays.asList(EGtdField.DEFAULT)),

    INI(Arrays.asList(EGtdField.DEFAULT)),
    IRI(Arrays.asList(EGtdField.DEFAULT)),
    JUR(Arrays.asList(EGtdField.DEFAULT)),

    FDC(Arrays.asList(EGtdField.DEFAULT)),
    LSP(Arrays.asList(EGtdField.DEFAULT)),
    LON(Arrays.asList(EGtdField.DEFAULT)),
    LPI(Arrays.asList(EGtdField.DEFAULT)),

    MRI(Arrays.asList(EGtdField.DEFAULT)),
    MCR(Arrays.asList(EGtdField.DEFAULT)),
    MCI(Arrays.asList(EGtdField.DEFAULT)),
    MLP(Arrays.asList(EGtdField.DEFAULT)),
    NOC(Arrays.asList(EGtdField.DEFAULT)),
    NMC(Arrays.asList(EGtdField.DEFAULT)),
    NRN(Arrays.asList(EGtdField.DEFAULT)),
    NSF(Arrays.asList(EGtdField.DEFAULT)),
    NET(Arrays.asList(EGtdField.DEFAULT)),

    NPF(Arrays.asList(EGtdField.DEFAULT)),
    OSI(Arrays.asList(EGtdField.DEFAULT)),

    OBI(Arrays.asList(EGtdField.DEFAULT)),
    OFI(Arrays.asList(EGtdField.DEFAULT)),
    OCI(Arrays.asList(EGtdField.DEFAULT)),
    OCN(Arrays.asList(EGtdField.DEFAULT)),

    ISC(Arrays.asList(EGtdField.DEFAULT)),

    OLI(Arrays.asList(EGtdField.DEFAULT)),
    OTN(Arrays.asList(EGtdField.DEFAULT)),
    PCI(Arrays.asList(EGtdField.DEFAULT)),

    PBI(Arrays.asList(EGtdField.DEFAULT)),
    PCA(Arrays.asList(EGtdField.DEFAULT)),
    PCT(Arrays.asList(EGtdField.DEFAULT)),
    PFI(Arrays.asList(EGtdField.DEFAULT)),

    PRI(Arrays.asList(EGtdField.DEFAULT)),
    PVS(Arrays.asList(EGtdField.DEFAULT)),

    PDC(Arrays.asList(EGtdField.DEFAULT)),
    PRN(Arrays.asList(EGtdField.DEFAULT)),

    QOR(Arrays.asList(EGtdField.DEFAULT)),

    RBI(Arrays.asList(EGtdField.DEFAULT)),
    RCT(Arrays.asList(EGtdField.DEFAULT)),
    RDC(Arrays.asList(EGtdField.DEFAULT)),
    RFI(Arrays.asList(EGtdField.DEFAULT)),
    RDS(Arrays.asList(EGtdField.DEFAULT)),
    RGN(Arrays.asList(EGtdField.DEFAULT)),
    RNI(Arrays.asList(EGtdField.DEFAULT)),
    RNN(Arrays.asList(EGtdField.DEFAULT)),
    RNR(Arrays.asList(EGtdField.DEFAULT)),
    RMO(Arrays.asList(EGtdField.DEFAULT)),

    SCF(Arrays.asList(EGtdField.DEFAULT)),
    SEG(Arrays.asList(EGtdField.DEFAULT)),
    SEA(Arrays.asList(EGtdField.DEFAULT)),
    SCI(Arrays.asList(EGtdField.DEFAULT)),

    SPC(Arrays.asList(EGtdField.DEFAULT)),
    SPR(Arrays.asList(EGtdField.DEFAULT)),
    SUN(Arrays.asList(EGtdField.DEFAULT)),
    SRI(Arrays.asList(EGtdField.DEFAULT)),

    TID(Arrays.asList(EGtdField.DEFAULT)),
    TRR(Arrays.asList(EGtdField.DEFAULT)),
    TNS(Arrays.asList(EGtdField.DEFAULT)),
    TMR(Arrays.asList(EGtdField.DEFAULT)),
    TMP(Arrays.asList(EGtdField.DEFAULT)),
    TMU(Arrays.asList(EGtdField.DEFAULT)),

    UCI(Arrays.asList(EGtdField.DEFAULT)),
    UID(Arrays.asList(EGtdField.DEFAULT)),
    UFC(Arrays.asList(EGtdField.DEFAULT)),
    USI(Arrays.asList(EGtdField.DEFAULT)),
    USP(Arrays.asList(EGtdField.DEFAULT)),
    UTI(Arrays.asList(EGtdField.DEFAULT)),
    UUI(Arrays.asList(EGtdField.DEFAULT)),
    VER(Arrays.asList(EGtdField.DEFAULT)),

    CSS(Arrays.asList(EGtdField.DEFAULT)),
    PNI(Arrays.asList(EGtdField.DEFAULT)),

    /**
     * INVALID is an ordinary parameter here; getValue never returns it for an unmatched name.
     */
    INVALID(Arrays.asList(EGtdField.DEFAULT)),
    /**
     * UNKNOWN is what getValue returns for a name that matches no constant.
     */
    UNKNOWN(Arrays.asList(EGtdField.DEFAULT));

    /**
     * Each constant gets its own list from Arrays.asList. The list is fixed-size, so add or remove
     * throws UnsupportedOperationException.
     */
    private List<EGtdField> fields;

    EGtdParameter(List<EGtdField> fields) {
        this.fields = fields;
    }

    /**
     * Returns the stored list itself, so a caller that sets an element changes it for every later
     * caller.
     */
    public List<EGtdField> getFieldList() {
        return this.fields;
    }

    /**
     * Convenience accessor that wraps valueOf and returns UNKNOWN instead of
     * throwing exception when input does not match known enum
     * 
     * @param s
     * @return the matching parameter, or UNKNOWN
     */
    public static EGtdParameter getValue(String s) {
        try {
            // Lookup is case-sensitive, so 'cgn' yields UNKNOWN; a null name throws
            // NullPointerException, which is not caught.
            return EGtdParameter.valueOf(s);
        } catch (IllegalArgumentException ex) {
            return UNKNOWN;
        }
    }
}
