/*
 * Reads loosely shaped fitness JSON by trying ordered key lists. root strips envelopes, and plan
 * and sessions find either session objects or flat exercise rows. sessions always returns session
 * objects that carry a nested exercise list, so exerciseCount, undatedCount and countOn can count
 * published, named exercises without knowing the original shape.
 */
package com.velvetor.sync;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class FitnessData {
    private FitnessData(){}

    /**
     * Skips missing keys, JSON null, objects and arrays, and stringifies anything else, so
     * {"id":42} gives "42". Blank values and the literal text "null" fall through to the next key.
     */
    static String value(JSONObject o,String... keys) {
        if (o == null) return "";
        for (String key : keys) {
            Object raw = o.opt(key);
            if (raw == null || raw == JSONObject.NULL || raw instanceof JSONObject || raw instanceof JSONArray) continue;
            String text = String.valueOf(raw).trim();
            if (!text.isEmpty() && !text.equalsIgnoreCase("null")) return text;
        }
        return "";
    }

    /**
     * Only null or "" counts as missing; a whitespace-only value is kept as it is.
     */
    static String fallback(String value,String replacement){return value == null || value.isEmpty() ? replacement : value;}

    /**
     * Returns null rather than an empty array when no key holds an array, so callers can chain
     * fallbacks.
     */
    static JSONArray array(JSONObject o,String... keys) {
        if (o == null) return null;
        for (String key : keys) {
            JSONArray found = o.optJSONArray(key);
            if (found != null) return found;
        }
        return null;
    }

    // Unwraps up to three levels of "data"/"fitness" envelopes.
    static JSONObject root(JSONObject body) {
        // "data" is preferred over "fitness" at each level. {"data":{"fitness":{"plan":{}}}} stops
        // after two steps at the object holding "plan". A null body gives an empty object.
        JSONObject current = body;
        for (int index = 0; index < 3 && current != null; index++) {
            JSONObject nested = current.optJSONObject("data");
            if (nested == null) nested = current.optJSONObject("fitness");
            if (nested == null) break;
            current = nested;
        }
        return current == null ? new JSONObject() : current;
    }

    /**
     * May return null when neither key is present; array accepts null.
     */
    static JSONObject plan(JSONObject body) {
        JSONObject rootBody = root(body);
        JSONObject nested = rootBody.optJSONObject("plan");
        return nested == null ? rootBody.optJSONObject("training_plan") : nested;
    }

    static String scheduled(JSONObject session) {
        // Longer values such as timestamps are cut to their first ten characters. The prefix must
        // match the yyyy-MM-dd pattern and parse as a real calendar date; otherwise, and for
        // shorter values, the result is "".
        String date = value(session,"scheduled_date","scheduled_for","date","session_date");
        if (date.length() >= 10) {
            String candidate = date.substring(0, 10);
            if (!candidate.matches("\\d{4}-\\d{2}-\\d{2}")) return "";
            try {
                LocalDate.parse(candidate);
                return candidate;
            } catch (Exception ignored) {
                return "";
            }
        }
        return "";
    }

    static String sessionId(JSONObject session) {return value(session,"session_id","workout_id","assignment_id","id");}
    static String exerciseId(JSONObject exercise) {return value(exercise,"exercise_assignment_id","prescription_id","assignment_id","id");}

    /**
     * Falls back to the same keys on a nested "exercise" object.
     */
    static String exerciseName(JSONObject exercise) {
        String direct = value(exercise,"name","exercise_name","exercise_title","title","display_name");
        if (!direct.isEmpty()) return direct;
        JSONObject nested = exercise == null ? null : exercise.optJSONObject("exercise");
        return value(nested,"name","exercise_name","exercise_title","title","display_name");
    }

    static boolean published(JSONObject exercise) {
        if (exercise == null) return false;
        // Only an explicit false hides the exercise; a missing flag leaves the decision to the
        // status check.
        if (exercise.has("published") && !exercise.optBoolean("published", true)) return false;
        // A missing status gives "", which counts as published.
        String status = value(exercise,"publication_status","status").toLowerCase(Locale.ROOT);
        return !(status.equals("draft") || status.equals("unpublished") || status.equals("archived")
                || status.equals("cancelled") || status.equals("withdrawn"));
    }

    static JSONArray exercises(JSONObject session) {
        JSONArray nested = array(session,"exercises","items","assigned_exercises","prescriptions");
        if (nested != null) return nested;
        // A session with no nested list is treated as a single exercise when it has a name, and as
        // empty otherwise.
        JSONArray flat = new JSONArray();
        if (!exerciseName(session).isEmpty()) flat.put(session);
        return flat;
    }

    // Sessions with nested exercise lists pass through; flat exercise rows are grouped by date and session id.
    static JSONArray sessions(JSONObject body) {
        JSONObject rootBody = root(body);
        JSONObject plan = plan(body);
        // Session-style keys on root and plan are tried before flat exercise keys on either.
        JSONArray source = array(rootBody,"assignments","sessions","days","workouts","plan_days");
        if (source == null) source = array(plan,"assignments","sessions","days","workouts","plan_days");
        if (source == null) source = array(rootBody,"exercises","assigned_exercises");
        if (source == null) source = array(plan,"exercises","assigned_exercises");

        JSONArray sessions = new JSONArray();
        if (source == null) return sessions;
        LinkedHashMap<String,JSONObject> grouped = new LinkedHashMap<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null || !published(item)) continue;
            // Rows that already hold an exercise list pass through unchanged.
            if (array(item,"exercises","items","assigned_exercises","prescriptions") != null) {
                sessions.put(item);
                continue;
            }
            if (exerciseName(item).isEmpty()) continue;
            String date = scheduled(item);
            String sessionId = value(item,"session_id","workout_id");
            // Rows with neither a valid date nor a session id share the key "|" and form one
            // group. LinkedHashMap keeps groups in first-seen order.
            String key = date + "|" + sessionId;
            JSONObject session = grouped.get(key);
            if (session == null) {
                session = new JSONObject();
                try {
                    session.put("scheduled_date",date);
                    session.put("session_id",sessionId);
                    // The title comes from the first row of each group.
                    session.put("title",fallback(value(item,"session_title","workout_name"),"Entrenamiento"));
                    session.put("exercises",new JSONArray());
                } catch (Exception ignored) {}
                grouped.put(key, session);
            }
            session.optJSONArray("exercises").put(item);
        }
        // Grouped sessions always follow every passed-through session.
        for (JSONObject session : grouped.values()) sessions.put(session);
        return sessions;
    }

    static int exerciseCount(JSONObject session) {
        JSONArray exercises = exercises(session);
        int total = 0;
        for (int index = 0; index < exercises.length(); index++) {
            JSONObject exercise = exercises.optJSONObject(index);
            // Only published exercises with a name are counted.
            if (exercise != null && published(exercise) && !exerciseName(exercise).isEmpty()) total++;
        }
        return total;
    }

    static int undatedCount(JSONArray sessions) {
        int total = 0;
        for (int index = 0; index < sessions.length(); index++) {
            JSONObject session = sessions.optJSONObject(index);
            // Counts sessions with no valid date that still have at least one counted exercise.
            if (session != null && scheduled(session).isEmpty() && exerciseCount(session) > 0) total++;
        }
        return total;
    }

    static int countOn(JSONArray sessions,String date) {
        int total = 0;
        for (int index = 0; index < sessions.length(); index++) {
            JSONObject session = sessions.optJSONObject(index);
            // date must be an exact yyyy-MM-dd string to match the normalised value from
            // scheduled.
            if (session != null && date.equals(scheduled(session)) && exerciseCount(session) > 0) total++;
        }
        return total;
    }
}
