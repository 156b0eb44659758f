/*
 * Built with the ids of the run, and the three step results exist from the start, so their fields
 * can be set without null checks. clone copies through JSON, so every nested object in the copy is
 * a new instance.
 */
package com.jalralin.internal;

import com.google.gson.Gson;

/**
 * One whole test: who ran it, the device facts at its start and end, the ISP, the three step
 * results, how far it got and the questionnaire.
 */
public class SpeedtestResult extends TestFacts {
    public String ProjectId;
    public String Guid;
    public String SessionId;
    public String TestTimestamp;
    public SpeedtestState SpeedtestEndState;
    public IspInfo IspInfo;
    public DeviceInfo DeviceInfo;
    public StorageInfo StorageInfo;
    /**
     * Created up front so callers can write the step fields directly.
     */
    public LatencyTestResult LatencyTest = new LatencyTestResult();
    public DownloadTestResult DownloadTest = new DownloadTestResult();
    public UploadTestResult UploadTest = new UploadTestResult();
    public String QuestionnaireName;
    public QuestionAnswer[] QuestionAnswerList;

    public SpeedtestResult(String projectId, String guid, String sessionId) {
        ProjectId = projectId;
        Guid = guid;
        SessionId = sessionId;
    }

    /**
     * A deep copy, so the steps still to come do not change it.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        Gson gson = new Gson();
        // Only what Gson serializes survives the round trip; static and transient fields are not
        // copied.
        return gson.fromJson(gson.toJson(this), SpeedtestResult.class);
    }
}
