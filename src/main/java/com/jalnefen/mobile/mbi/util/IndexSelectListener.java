package com.jalnefen.mobile.mbi.util;

/**
 * 인텍스 선택 이벤트 리스너
 */
public interface IndexSelectListener {
    /**
     * 인덱스가 선택 되었을 경우 동작할 메소드
     *
     * @param index 인덱스 번호
     */
    void onIndexSelected(int index);
}
