/*
 * Utility for result codes: it checks whether a string is numeric and maps integer codes to fixed
 * message text, with "Unknown Code" for anything not listed.
 */
package json.convert;

public class ResultCodes {
    /**
     * matches requires the whole string to fit: an optional sign, optional digits, an optional
     * dot, then at least one digit. So "-12", "3.5" and ".5" pass, while "5.", "1e3", "" and " 7"
     * fail. A null argument throws NullPointerException.
     */
    public static boolean isNumeric(String str) {
        return str.matches("[-+]?\\d*\\.?\\d+");
    }

    /**
     * 1000 maps to "Success" and every other listed code maps to its own message text. Any code
     * outside the listed set falls to the default, so describe(3001) returns "Unknown Code", and
     * the result is never null.
     */
    public static String describe(int rc) {
        String desc;
        switch (rc) {
            case 1000:
                desc = "Success";
                break;
            case 3002:
                desc = "서버와 버전이 맞지 않습니다.";
                break;
            case 3003:
                desc = "서비스아이디가 존재하지 않습니다.";
                break;
            case 3004:
                desc = "데이터가 존재하지 않습니다.";
                break;
            case 3005:
                desc = "AFI 서버에서 응답이 없습니다.";
                break;
            case 3006:
                desc = "MBI 서비스 에러";
                break;
            case 3007:
                desc = "MBI 사용자를 확인 할 수 없습니다.";
                break;
            case 3008:
                desc = "인증이 유효하지 않습니다.";
                break;
            case 3009:
                desc = "인터페이스 아이디가 존재하지 않습니다.";
                break;
            case 3010:
                desc = "사용자 토큰에 오류가 발생했습니다.";
                break;
            case 3011:
                desc = "로그인 후 이용해 주시길 바랍니다.";
                break;
            case 4001:
                desc = "AFI 오류 ( EA: Parameter input 부족 또는 없는 I/F ID 이거나 또는 서버 오류 )";
                break;
            case 5002:
                desc = "MBI Protocol 오류";
                break;
            case 5003:
                desc = "기타에러 ( 방화벽 등 )";
                break;
            case 5004:
                desc = "MBI서버 장애";
                break;
            case 5005:
                desc = "MBI 상태코드 미반환";
                break;
            case 5006:
                desc = "인코딩 오류 ( 인코딩 임포트 오류 )";
                break;
            case 5007:
                desc = "타입이 맞지 않습니다.(List가 아님)";
                break;
            case 5008:
                desc = "타입이 맞지 않습니다.(Map이 아님)";
                break;
            case 5009:
                desc = "시스템아이디 오류";
                break;
            default:
                desc = "Unknown Code";
                break;
        }
        return desc;
    }
}
