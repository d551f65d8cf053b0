/*
 * Fetches the account's bills through CloudService on its executor and turns each bill into a
 * RecordingMeta with one Segment per item. The finished list is swapped into records on the main
 * thread before onLoaded runs. records is replaced rather than changed, so main-thread readers
 * such as getRecord only ever see a complete list.
 */
package app.recognizer;

import org.json.JSONArray;
import org.json.JSONObject;

import app.audio.file.RecordingMeta;
import app.audio.file.Segment;
import app.common.task.TaskHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The signed-in account's bills, newest first: top-ups (id 0) and deductions (id 1, one segment
 * per recording session: its seconds and the seconds it cost). fromFlag holds the seconds.
 */
public class BillSource {
    public List<RecordingMeta> records = new ArrayList<>();

    public RecordingMeta getRecord(int position) {
        return records.get(position);
    }

    public void load(boolean deductionsOnly, Runnable onLoaded) {
        CloudService service = CloudService.getInstance();
        TreeMap<String, String> params = new TreeMap<>();
        params.put("open_id", service.openId);
        service.executor.execute(() -> {
            JSONObject reply = service.call("bills", params);
            // A failed call gives a null reply and therefore an empty list, and onLoaded still
            // runs.
            JSONArray bills = reply == null ? null : reply.optJSONArray("bills");
            ArrayList<RecordingMeta> list = new ArrayList<>();
            for (int i = 0; bills != null && i < bills.length(); i++) {
                JSONObject bill = bills.optJSONObject(i);
                int type = bill.optInt("type");
                // With deductionsOnly set, top-ups and any other type are skipped.
                if (deductionsOnly && type != 1) {
                    continue;
                }
                ArrayList<Segment> segments = new ArrayList<>();
                JSONArray items = bill.optJSONArray("items");
                for (int j = 0; items != null && j < items.length(); j++) {
                    JSONObject item = items.optJSONObject(j);
                    // Missing fields read as 0 through optInt.
                    segments.add(new Segment(item.optInt("duration"), item.optInt("deducted")));
                }
                list.add(new RecordingMeta(type, null, bill.optInt("seconds"), 0, bill.optLong("time"), segments));
            }
            TaskHandler.getHandler().post(() -> {
                records = list;
                onLoaded.run();
            });
        });
    }
}
