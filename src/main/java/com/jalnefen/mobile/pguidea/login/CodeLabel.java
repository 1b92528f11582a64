/*
 * Holds a fixed pair of an integer code and its text label, both set at construction and only read
 * afterwards.
 */
package com.jalnefen.mobile.pguidea.login;

/**
 * 정수 코드와 문자열 라벨의 쌍
 */

public class CodeLabel {
    private int code;
    private String label;

    /**
     * constructor
     * @param code
     * @param label
     */
    public CodeLabel(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * getCode
     * @return int
     */
    public int getCode() {
        return code;
    }

    /**
     * getLabel
     * @return String
     */
    public String getLabel() {
        return label;
    }

}
