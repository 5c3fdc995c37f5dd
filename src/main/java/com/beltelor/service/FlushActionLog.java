/*
 * Drains the queued action entries from LogUtils and reports them in one GET request to
 * public/ReportStats, tagged with the current user ID, a timestamp and the client version. If
 * building or sending the request throws, the drained entries are re-added to the queue for a
 * later run.
 */
package com.beltelor.service;

import com.beltelor.net.BeltelorContext;
import com.beltelor.util.LogUtils;
import com.beltelor.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

/**
 * Sends all the recorded actions to the server
 *
 */
public class FlushActionLog extends BaseNetworkOperation
{

    public FlushActionLog(BeltelorContext context)
    {
        super(context);
    }

    @Override
    protected void execute() throws Exception
    {
        List<String> actions = LogUtils.flushActionLog();

        // An empty queue sends no request.
        if (actions.size() == 0) return;

        try
        {
            // Entries are joined with tildes, so the list [a, b] becomes the string a~b.
            String actionStr = StringUtils.join(actions, "~");
            String userID = ht.getCurrentUserID();
            String cver = ht.getClientVersionString();

            List<NameValuePair> postParams = new ArrayList<NameValuePair>();

            postParams.add(new BasicNameValuePair("userID", userID));
            postParams.add(new BasicNameValuePair("ts", "" + System.currentTimeMillis()));
            postParams.add(new BasicNameValuePair("cver", cver));
            postParams.add(new BasicNameValuePair("errorMsg", actionStr));

            // format builds a URL-encoded query such as userID=u1&ts=123&cver=...&errorMsg=a~b, so
            // the actions travel in the errorMsg field.
            ht.doGet("public/ReportStats?" + URLEncodedUtils.format(postParams, "utf8"));

        }
        catch (Exception e)
        {
            // if we fail, put our actions back in the queue
            LogUtils.addActions(actions);

        }
    }
}
