/*
 * Enumerates the tax form kinds the app recognises and maps between three spellings: the raw
 * string the server sends, the enum constant, and a display label. fromRawValue turns a raw string
 * into a constant and friendlyName turns a constant into its label; both switches list the cases
 * by hand, so a new constant needs a case in each or it reads as Unspecified.
 */
package com.mirorio.mobile.android.api.model;

public enum TaxFormTypes {
    /**
     * Fallback for any raw value fromRawValue does not recognise, and labelled "Unspecified" by
     * friendlyName's default branch.
     */
    Unspecified,
    MI1098,
    S1042,
    B1095,
    C1095,
    C1098,
    T1098,
    B1099,
    C1099,
    DIV1099,
    INT1099,
    K1099,
    MISC1099,
    OID1099,
    PATR1099,
    R1099,
    S1099,
    T4,
    T4A,
    T5,
    W2,
    W2G,
    W2GU,
    W2PR;

    /**
     * Matching is exact and case-sensitive against the constant names, e.g. "MISC1099" gives
     * MISC1099 but "misc1099" or "1099-MISC" gives Unspecified; the string "Unspecified" also
     * lands in default. A null rawValue throws NullPointerException from the String switch.
     */
    public static TaxFormTypes fromRawValue(String rawValue) {
        switch (rawValue) {
            case "MI1098":
                return MI1098;
            case "S1042":
                return S1042;
            case "B1095":
                return B1095;
            case "C1095":
                return C1095;
            case "C1098":
                return C1098;
            case "T1098":
                return T1098;
            case "B1099":
                return B1099;
            case "C1099":
                return C1099;
            case "DIV1099":
                return DIV1099;
            case "INT1099":
                return INT1099;
            case "K1099":
                return K1099;
            case "MISC1099":
                return MISC1099;
            case "OID1099":
                return OID1099;
            case "PATR1099":
                return PATR1099;
            case "R1099":
                return R1099;
            case "S1099":
                return S1099;
            case "T4":
                return T4;
            case "T4A":
                return T4A;
            case "T5":
                return T5;
            case "W2":
                return W2;
            case "W2G":
                return W2G;
            case "W2GU":
                return W2GU;
            case "W2PR":
                return W2PR;
            default:
                break;
        }
        return Unspecified;
    }

    /**
     * The 1042, 1095, 1098 and 1099 constants put the letters first because a Java identifier
     * cannot start with a digit, so the label swaps them back with a hyphen, e.g. DIV1099 gives
     * "1099-DIV"; the T and W constants return their own names.
     */
    public String friendlyName() {
        switch (this) {
            case MI1098:
                return "1098-MI";
            case S1042:
                return "1042-S";
            case B1095:
                return "1095-B";
            case C1095:
                return "1095-C";
            case C1098:
                return "1098-C";
            case T1098:
                return "1098-T";
            case B1099:
                return "1099-B";
            case C1099:
                return "1099-C";
            case DIV1099:
                return "1099-DIV";
            case INT1099:
                return "1099-INT";
            case K1099:
                return "1099-K";
            case MISC1099:
                return "1099-MISC";
            case OID1099:
                return "1099-OID";
            case PATR1099:
                return "1099-PATR";
            case R1099:
                return "1099-R";
            case S1099:
                return "1099-S";
            case T4:
                return "T4";
            case T4A:
                return "T4A";
            case T5:
                return "T5";
            case W2:
                return "W2";
            case W2G:
                return "W2G";
            case W2GU:
                return "W2GU";
            case W2PR:
                return "W2PR";
            default:
                return "Unspecified";
        }
    }
}
