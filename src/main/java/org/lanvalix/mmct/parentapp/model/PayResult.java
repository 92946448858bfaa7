/*
 * Holds a payment outcome filled by one of three constructors: a raw string parsed into
 * resultStatus, memo and result; a merchant and reference pair; or a server status with reference
 * and order info. Each constructor fills only its own group of fields, and the rest stay null or
 * 0. getTotalFee and result2JsonFormat both read the "&"-separated result string.
 */
package org.lanvalix.mmct.parentapp.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

public class PayResult {

    private String resultStatus;
    private String result;
    private String memo;
    private String merchantid;
    private String referenceno;
    private int statusCode;
    private String statusMsg;
    private String referenceId;
    private String orderInfo;

    public PayResult() {

    }

    public PayResult(String merchantid, String referenceno){
        this.merchantid = merchantid;
        this.referenceno = referenceno;
    }

    public PayResult(int statusCode, String statusMsg, String referenceId, String orderInfo){
        this.statusCode = statusCode;
        this.statusMsg = statusMsg;
        this.referenceId = referenceId;
        this.orderInfo = orderInfo;
    }

    public int getServerStatusCode() {
        return statusCode;
    }

    public String getServerStatusMsg() {
        return statusMsg;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public String getOrderInfo() {
        return orderInfo;
    }

    public PayResult(String rawResult) {

        if (TextUtils.isEmpty(rawResult))
            return;

        // Each ";" piece is read as key={value}. resultStatus must be tested before result because
        // "resultStatus" also starts with "result", and memo is tested on its own. For
        // resultStatus={X};memo={m};result={a=1} the three fields become X, m and a=1.
        String[] resultParams = rawResult.split(";");
        for (String resultParam : resultParams) {
            if (resultParam.startsWith("resultStatus")) {
                resultStatus = gatValue(resultParam, "resultStatus");
            } else if (resultParam.startsWith("result")) {
                result = gatValue(resultParam, "result");
            }
            if (resultParam.startsWith("memo")) {
                memo = gatValue(resultParam, "memo");
            }
        }
    }

    /*
     * get total_fee from the "&"-separated result string
     */
    public String getTotalFee(){
        String total_free = "";
        // If a matching entry's only quote is the opening one, substring throws. The exception is
        // caught here and "" is returned.
        try {
            if(!TextUtils.isEmpty(result)) {
                total_free = getResultValue(result, "total_fee");

            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return total_free;
    }
    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo
                + "};result={" + result + "}";
    }

    /**
     * Takes the text between the first "key={" and the last "}", so a value that contains braces
     * keeps them. A piece with no "}" makes substring throw out of the constructor.
     */
    private String gatValue(String content, String key) {
        String prefix = key + "={";
        return content.substring(content.indexOf(prefix) + prefix.length(),
                content.lastIndexOf("}"));
    }

    /**
     * Returns the quoted text of the first "&" entry that starts with key=". For total_fee="12.50"
     * that is 12.50, and it returns "" when no entry matches.
     */
    private String getResultValue(String content, String key) {
        String prefix = key + "=\"";
        String[] str = content.split("&");
        for(String temp : str){
            if(temp.startsWith(prefix)){
                return temp.substring(temp.indexOf(prefix) + prefix.length(),
                        temp.lastIndexOf("\""));
            }
        }
        return "";
    }


    /**
     * convert the result string to json format
     */
    public JSONObject result2JsonFormat(){
        // Splits each entry at its first "=" only, so values keep their quotes: total_fee="1"
        // gives the key total_fee and the value "1" with its quotes. An entry without "=" stops
        // the loop and returns the entries found so far, and a repeated key keeps its last value.
        JSONObject result = new JSONObject();

        if(!TextUtils.isEmpty(this.result)){
            String[] params = this.result.split("&");
            for(String param : params){
                int index = param.indexOf("=");
                if(index == -1)
                    return result;

                result.put(param.substring(0, index), param.substring(index+1, param.length()));
            }

        }
        return result;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }

    public String getResult() {
        return result;
    }
}
