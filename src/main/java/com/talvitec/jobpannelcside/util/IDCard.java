package com.talvitec.jobpannelcside.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 居民身份证号码校验
 */
public class IDCard {

    /**
     * 省级行政区划代码
     */
    private static final String[] AREA_CODES = {
            "11", "12", "13", "14", "15",
            "21", "22", "23",
            "31", "32", "33", "34", "35", "36", "37",
            "41", "42", "43", "44", "45", "46",
            "50", "51", "52", "53", "54",
            "61", "62", "63", "64", "65",
            "71", "81", "82"
    };

    /**
     * 18位号码前17位的加权因子
     */
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    /**
     * 加权和除以11的余数对应的校验码
     */
    private static final String CHECK_CODES = "10X98765432";

    /**
     * Checks, in this order: length (15 or 18), digits (an 18-digit number may end in X or x),
     * birth date (15-digit numbers carry 19YYMMDD), area code, and the check digit of an 18-digit
     * number. Returns "" when the number is valid, otherwise a message naming the first fault.
     */
    public static String IDCardValidate(String IDStr) throws ParseException {
        // 号码的长度 15位或18位
        if (IDStr.length() != 15 && IDStr.length() != 18) {
            return "身份证号码长度应该为15位或18位。";
        }

        // 数字：15位全为数字，18位除最后一位外都为数字
        String body = IDStr.length() == 18 ? IDStr.substring(0, 17) : IDStr;
        if (!isNumeric(body)) {
            return "身份证15位号码都应为数字；18位号码除最后一位外，都应为数字。";
        }

        // 出生年月日
        String birth = IDStr.length() == 18 ? IDStr.substring(6, 14) : "19" + IDStr.substring(6, 12);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Date birthDate = format.parse(birth);
        // The lenient parse rolls an impossible date (month 13, 30 February) over into another
        // one, so formatting it back tells whether the date exists.
        if (!format.format(birthDate).equals(birth)) {
            return "身份证生日无效。";
        }
        if (birthDate.before(format.parse("19000101")) || birthDate.after(new Date())) {
            return "身份证生日不在有效范围。";
        }

        // 地区码
        String area = IDStr.substring(0, 2);
        boolean areaFound = false;
        for (String code : AREA_CODES) {
            if (code.equals(area)) {
                areaFound = true;
                break;
            }
        }
        if (!areaFound) {
            return "身份证地区编码错误。";
        }

        // 18位号码的校验码
        if (IDStr.length() == 18) {
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                sum += (IDStr.charAt(i) - '0') * WEIGHTS[i];
            }
            char checkCode = CHECK_CODES.charAt(sum % 11);
            if (Character.toUpperCase(IDStr.charAt(17)) != checkCode) {
                return "身份证无效，不是合法的身份证号码";
            }
        }

        return "";
    }

    private static boolean isNumeric(String string) {
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
}
