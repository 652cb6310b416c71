/*
 * Keeps one mutable Report per reqId in a shared concurrent map. get creates the entry on first
 * use, record and callers' setters fill its code, message and detail, and remove takes it out for
 * logging at the end of a run. Entries stay until they are removed, so each run must call remove
 * with its reqId.
 */
package cn.com.chinatelecom.account.api.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按 reqId 记录一次取号过程的结果，用于日志
 */
public class ReportRecorder {

    private static final Map<String, Report> reports = new ConcurrentHashMap<String, Report>();

    /**
     * A null error marks success (code 0). Otherwise code and message come from data, the
     * ErrorMessages JSON of the failure, and error is kept as the detail.
     */
    public static void record(String reqId, String data, String error) {
        // Goes through get, so recording under an unknown reqId creates its entry.
        Report report = get(reqId);
        if (error == null) {
            report.setCode(0).setMessage("success").setErrorDetail(null);
            return;
        }
        try {
            JSONObject json = new JSONObject(data);
            // A JSON without "result" gives -1 and one without "msg" an empty message; data that
            // is not JSON becomes the message with code -1.
            report.setCode(json.optInt("result", -1)).setMessage(json.optString("msg"));
        } catch (JSONException e) {
            report.setCode(-1).setMessage(data);
        }
        report.setErrorDetail(error);
    }

    // 不存在时创建
    public static synchronized Report get(String reqId) {
        Report report = reports.get(reqId);
        if (report == null) {
            report = new Report();
            reports.put(reqId, report);
        }
        return report;
    }

    // 移除并返回，没有记录时为 null
    public static Report remove(String reqId) {
        return reports.remove(reqId);
    }

    public static class Report {
        /**
         * Starts at -1, so a report nobody set reads as a failure.
         */
        private int code = -1;
        private String message;
        private String errorDetail;
        private String reportInfo;

        public Report setCode(int code) {
            this.code = code;
            return this;
        }

        public Report setMessage(String message) {
            this.message = message;
            return this;
        }

        public Report setErrorDetail(String errorDetail) {
            this.errorDetail = errorDetail;
            return this;
        }

        public Report setReportInfo(String reportInfo) {
            this.reportInfo = reportInfo;
            return this;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return "code=" + code + ", message=" + message + ", errorDetail=" + errorDetail + ", reportInfo=" + reportInfo;
        }
    }
}
