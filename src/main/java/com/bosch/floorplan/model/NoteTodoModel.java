package com.bosch.floorplan.model;

import com.bosch.floorplan.enums.WallSideSelection;
import com.bosch.floorplan.ui.utils.JsonUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * There is no equals override, so NoteModel's contains checks compare instances.
 */
public class NoteTodoModel
{
    private Date created;
    private boolean done;
    private String identifier;
    private String planIdentifier;
    private String noteIdentifier;
    private String wallIdentifier;
    private WallSideSelection wallSide;
    private String text;

    public static NoteTodoModel fromJSON(JSONObject json)
    {
        NoteTodoModel model = new NoteTodoModel();
        // A missing identifier gets a fresh one so the item still has an identity, and a missing
        // text reads as an empty string.
        model.identifier = json.optString("identifier", JsonUtils.createIdentifier());
        model.text = json.optString("text");
        model.done = json.optBoolean("done");
        model.created = JsonUtils.dateFromRfc3339(json.optString("created"));
        // An absent or unparsable created date becomes the time of loading.
        if (model.created == null)
        {
            model.created = new Date();
        }
        return model;
    }

    public NoteTodoModel(String text)
    {
        identifier = JsonUtils.createIdentifier();
        this.text = text;
        done = false;
        this.created = new Date();
    }

    private NoteTodoModel()
    {
    }

    public String getNoteIdentifier()
    {
        return noteIdentifier;
    }

    public String getPlanIdentifier()
    {
        return planIdentifier;
    }

    public String getText()
    {
        return text;
    }

    public String getWallIdentifier()
    {
        return wallIdentifier;
    }

    public WallSideSelection getWallSide()
    {
        return wallSide;
    }

    public boolean isDone()
    {
        return done;
    }

    public void setDone(boolean done)
    {
        this.done = done;
    }

    public void setNoteIdentifier(String _noteIdentifier)
    {
        noteIdentifier = _noteIdentifier;
    }

    public void setPlanIdentifier(String _planIdentifier)
    {
        planIdentifier = _planIdentifier;
    }

    public void setWallIdentifier(String _wallIdentifier)
    {
        wallIdentifier = _wallIdentifier;
    }

    public void setWallSide(WallSideSelection _wallSide)
    {
        wallSide = _wallSide;

    }

    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("identifier", identifier);
            json.put("text", text);
            json.put("done", done);
            // Dates travel as RFC 3339 text, the format fromJSON parses.
            json.put("created", JsonUtils.dateToRfc3339(created));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString()
    {
        return text;
    }

}
