/*
 * Log record of one face-verification call, read and written by fastjson under keys identical to
 * the field names. It carries the call's identity and input (function, ID number, type, input
 * JSON) and its outcome (data, error code, error message, request id, numeric result, meaning).
 * The String fields stay null when unset, and fastjson omits null values by default when writing.
 * The int fields new_type and new_result default to 0 and are always written.
 */
package cn.com.garrolix.xrm.face;

import com.alibaba.fastjson.annotation.JSONField;

public class FaceLogModel {

    private String new_function;    //执行的方法名
    private String new_idnumber;  //身份证号
    private int new_type;  //网点类型
    private String new_inputparam; //输入参数（入参json串）
    /**
     * Unlike the fields above, new_data through new_meanings carry no inline description.
     */
    private String new_data;
    /**
     * The error code is a String, not a number, so a value such as "3000" keeps any surrounding
     * whitespace exactly as it was set.
     */
    private String new_errorcode;
    private String new_errormsg;
    private String new_requestid;
    /**
     * An int like new_type, so a record parsed without this key reads as 0, which cannot be told
     * apart from an explicit 0.
     */
    private int new_result;
    private String new_meanings;

    @JSONField(name = "new_function")
    public String getNew_function() {
        return new_function;
    }
    @JSONField(name = "new_function")
    public void setNew_function(String new_function) {
        this.new_function = new_function;
    }

    /**
     * This pair lists the setter before the getter; both carry the same key, so the order has no
     * effect.
     */
    @JSONField(name = "new_idnumber")
    public void setNew_idnumber(String new_idnumber) {
        this.new_idnumber = new_idnumber;
    }
    @JSONField(name = "new_idnumber")
    public String getNew_idnumber() {
        return new_idnumber;
    }

    @JSONField(name = "new_type")
    public int getNew_type() {
        return new_type;
    }
    @JSONField(name = "new_type")
    public void setNew_type(int new_type) {
        this.new_type = new_type;
    }

    @JSONField(name = "new_inputparam")
    public String getNew_inputparam() {
        return new_inputparam;
    }
    @JSONField(name = "new_inputparam")
    public void setNew_inputparam(String new_inputparam) {
        this.new_inputparam = new_inputparam;
    }

    @JSONField(name = "new_data")
    public String getNew_data() {
        return new_data;
    }
    @JSONField(name = "new_data")
    public void setNew_data(String new_data) {
        this.new_data = new_data;
    }
    @JSONField(name = "new_errorcode")
    public String getNew_errorcode() {
        return new_errorcode;
    }
    @JSONField(name = "new_errorcode")
    public void setNew_errorcode(String new_errorcode) {
        this.new_errorcode = new_errorcode;
    }

    @JSONField(name = "new_errormsg")
    public String getNew_errormsg() {
        return new_errormsg;
    }
    @JSONField(name = "new_errormsg")
    public void setNew_errormsg(String new_errormsg) {
        this.new_errormsg = new_errormsg;
    }

    @JSONField(name = "new_requestid")
    public String getNew_requestid() {
        return new_requestid;
    }
    @JSONField(name = "new_requestid")
    public void setNew_requestid(String new_requestid) {
        this.new_requestid = new_requestid;
    }

    @JSONField(name = "new_result")
    public int getNew_result() {
        return new_result;
    }
    @JSONField(name = "new_result")
    public void setNew_result(int new_result) {
        this.new_result = new_result;
    }

    @JSONField(name = "new_meanings")
    public String getNew_meanings() {
        return new_meanings;
    }

    @JSONField(name = "new_meanings")
    public void setNew_meanings(String new_meanings) {
        this.new_meanings = new_meanings;
    }
}
