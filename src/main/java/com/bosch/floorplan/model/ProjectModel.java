/*
 * Holds one project's metadata (name, customer contact and address fields, created and modified
 * dates), a lazily loaded thumbnail, and the plans belonging to it. JSON holds only plan
 * identifiers, never the plans, so after fromJSON the plans list is empty until it is filled by
 * other code. addPlan and removePlan keep plans and planIdentifiers in step. getComparator turns a
 * signed sort code into an ordering, with the absolute value choosing the field and the sign
 * choosing the direction. newInstance creates a project already marked modified, with both dates
 * set to the creation moment.
 */
package com.bosch.floorplan.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.bosch.floorplan.R;
import com.bosch.floorplan.ui.utils.BitmapUtils;
import com.bosch.floorplan.ui.utils.JsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectModel {
    /**
     * Sort codes for getComparator. Pass the negated value (for example -SORT_BY_NAME) to sort in
     * descending order.
     */
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_CREATED = 2;
    public static final int SORT_BY_MODIFIED = 3;

    /**
     * Returns null for null input, or when "identifier" or "name" is missing, since getString
     * throws. Absent optional text fields come back as empty strings. The date strings go to
     * JsonUtils.dateFromRfc3339 even when absent. The identifier assigned by the constructor is
     * overwritten here.
     */
    public static ProjectModel fromJSON(JSONObject jsonObj) {
        ProjectModel model;
        if (jsonObj == null) {
            model = null;
        } else {
            try {
                model = new ProjectModel();

                model.identifier = jsonObj.getString("identifier");
                model.name = jsonObj.getString("name");

                model.createdDate = JsonUtils.dateFromRfc3339(jsonObj.optString("createdDate"));
                model.modifiedDate = JsonUtils.dateFromRfc3339(jsonObj.optString("modifiedDate"));
                model.customerName = jsonObj.optString("customerName");

                model.street = jsonObj.optString("street");
                model.streetNo = jsonObj.optString("streetNo");
                model.zipCity = jsonObj.optString("zipCity");
                model.country = jsonObj.optString("country");

                model.phone = jsonObj.optString("phone");
                model.email = jsonObj.optString("email");

                // Only identifiers are restored. The matching PlanModel objects must be added
                // later with addPlan or setPlans.
                final JSONArray planIdentifiers = jsonObj.optJSONArray("planIdentifiers");
                if (planIdentifiers != null) {
                    for (int i = 0; i < planIdentifiers.length(); i++) {
                        final String identifier = planIdentifiers.optString(i);
                        if (identifier != null) {
                            model.planIdentifiers.add(identifier);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                model = null;
            }
        }
        return model;
    }

    /**
     * Worked example: with sortOrder -1, names "a" and "b" give c = -1, multiplied by -1 gives 1,
     * so "b" sorts first. A code whose absolute value is not 1 to 3, including 0, leaves c at 0
     * and treats every pair as equal. The compared field must be non-null on both projects.
     */
    public static Comparator<ProjectModel> getComparator(final int sortOrder) {
        return new Comparator<ProjectModel>() {
            @Override
            public int compare(ProjectModel lhs, ProjectModel rhs) {
                int c = 0;
                switch (Math.abs(sortOrder)) {
                    case SORT_BY_NAME:
                        c = lhs.name.compareTo(rhs.name);
                        break;
                    case SORT_BY_CREATED:
                        c = lhs.createdDate.compareTo(rhs.createdDate);
                        break;
                    case SORT_BY_MODIFIED:
                        c = lhs.modifiedDate.compareTo(rhs.modifiedDate);
                        break;
                }
                return (sortOrder > 0 ? 1 : -1) * c;
            }
        };
    }

    /**
     * setModified(true) stamps modifiedDate with the current time. createdDate then receives that
     * same Date object, so both dates start equal.
     */
    public static ProjectModel newInstance(String name) {
        ProjectModel project = new ProjectModel();
        project.setName(name);
        project.setModified(true);
        project.setCreatedDate(project.getModifiedDate());
        return project;
    }

    private String country;
    private Date createdDate;
    private String customerName;
    private String email;
    private String identifier;
    private Bitmap image;
    private File imageFile;
    private File imagesFolder;
    private boolean isDeleted;
    private boolean modified;
    private Date modifiedDate;
    private String name;
    private String phone;

    private final List<PlanModel> plans = new ArrayList<>();
    private final List<String> planIdentifiers = new ArrayList<>();

    private String street;
    private String streetNo;
    private String zipCity;

    /**
     * Every new instance gets a fresh identifier; fromJSON and setIdentifier may replace it.
     */
    public ProjectModel() {
        identifier = JsonUtils.createIdentifier();
    }

    /**
     * Duplicates are detected with List.contains, which uses equals. The plan is stamped with this
     * project's identifier before it is stored. Its identifier is appended only if absent, which
     * avoids duplicates after fromJSON has already restored the identifier list.
     */
    public void addPlan(PlanModel newPlan) {
        if (newPlan != null && !this.plans.contains(newPlan)) {
            newPlan.setProjectIdentifier(identifier);
            this.plans.add(newPlan);
            String identifier = newPlan.getIdentifier();
            if (!this.planIdentifiers.contains(identifier)) {
                this.planIdentifiers.add(identifier);
            }
        }
    }

    /**
     * Sets each returned note's plan identifier to the plan it came from, changing the note
     * objects themselves. getAllTodos collects notes without doing this.
     */
    public List<NoteTodoModel> getAllOpenTodos() {
        List<NoteTodoModel> todos = new ArrayList<>();
        for (PlanModel plan : plans) {
            String planId = plan.getIdentifier();
            for (NoteTodoModel note : plan.getAllOpenTodos()) {
                note.setPlanIdentifier(planId);
                todos.add(note);
            }
        }
        return todos;
    }

    public List<NoteTodoModel> getAllTodos() {
        List<NoteTodoModel> todos = new ArrayList<>();
        for (PlanModel plan : this.plans) {
            todos.addAll(plan.getAllTodos());
        }
        return todos;
    }

    public String getCountry() {
        return this.country;
    }

    public Date getCreatedDate() {
        return this.createdDate;
    }

    public String getCustomerName() {
        return this.customerName;
    }

    public String getEmail() {
            return this.email;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    /**
     * Decodes the thumbnail once, at the width given by R.dimen.project_image_width, and caches
     * it. Returns null while there is no image file, or when context is null and nothing is cached
     * yet.
     */
    public Bitmap getImage(Context context) {
            if (this.image == null && this.imageFile != null && context != null) {
                int width = context.getResources().getDimensionPixelSize(R.dimen.project_image_width);
                this.image = BitmapUtils.getThumbImage(this.imageFile, width, false);
            }
            return this.image;
    }

    public File getImageFile() {
        return imageFile;
    }

    public File getImagesFolder() {
            return this.imagesFolder;
    }

    public Date getModifiedDate() {
            return this.modifiedDate;
    }

    /**
     * Never returns null. toJSON relies on this to always write a name.
     */
    public String getName() {
        return this.name != null ? this.name : "";
    }

    public String getPhone() {
            return this.phone;
    }

    /**
     * Linear search over the loaded plans by identifier; returns null when no plan matches.
     */
    public PlanModel getPlanById(String planId) {
        for (PlanModel model : this.plans) {
            if (model.getIdentifier().equals(planId)) {
                return model;
            }
        }
        return null;
    }

    public List<String> getPlanIdentifiers() {
        return this.planIdentifiers;
    }

    public List<PlanModel> getPlans() {
            return this.plans;
    }

    public String getStreet() {
        return this.street != null ? this.street : "";
    }

    public String getStreetNo() {
        return this.streetNo != null ? this.streetNo : "";
    }

    public String getZipCity() {
            return this.zipCity;
    }

    public boolean hasPlans() {
            return this.plans.size() > 0;
        }

    public boolean isDeleted() {
        return this.isDeleted;
    }

    public boolean isModified() {
            return this.modified;
    }

    /**
     * Drops the identifier along with the plan, so toJSON no longer lists it. Returns false for
     * null or for a plan not in the list.
     */
    public boolean removePlan(PlanModel plan) {
        boolean remove;
        if (plan != null && this.plans.contains(plan)) {
            String identifier = plan.getIdentifier();
            this.planIdentifiers.remove(identifier);
            remove = this.plans.remove(plan);
        } else {
            remove = false;
        }
        return remove;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Clearing the cached bitmap makes the next getImage call decode the new file.
     */
    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
        this.image = null;
    }

    public void setImagesFolder(File folder) {
        imagesFolder = folder;
    }

    /**
     * Passing true stamps modifiedDate with the current time. Passing false only clears the flag
     * and keeps the last date.
     */
    public void setModified(boolean modified) {
        this.modified = modified;
        if (this.modified) {
            this.modifiedDate = new Date();
        }
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Unlike addPlan, this leaves planIdentifiers and each plan's project identifier unchanged,
     * while toJSON writes planIdentifiers.
     */
    public void setPlans(List<PlanModel> plans) {
        this.plans.clear();
        this.plans.addAll(plans);
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setStreetNo(String streetNo) {
        this.streetNo = streetNo;
    }

    public void setZipCity(String zipCity) {
        this.zipCity = zipCity;
    }

    /**
     * The image, image file, images folder, deleted flag, modified flag and plans are not written.
     * The dates go through JsonUtils.dateToRfc3339.
     */
    public JSONObject toJSON() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("identifier", identifier);
            jsonObj.put("createdDate", JsonUtils.dateToRfc3339(this.createdDate));
            jsonObj.put("modifiedDate", JsonUtils.dateToRfc3339(this.modifiedDate));

            // The name is always written, as an empty string when unset. Null optional text
            // fields are omitted, and fromJSON reads absent optional fields back as empty strings.
            jsonObj.put("name", getName());
            if (this.customerName != null) {
                jsonObj.put("customerName", this.customerName);
            }

            if (this.street != null) {
                jsonObj.put("street", this.street);
            }
            if (this.streetNo != null) {
                jsonObj.put("streetNo", this.streetNo);
            }
            if (this.zipCity != null) {
                jsonObj.put("zipCity", this.zipCity);
            }
            if (this.country != null) {
                jsonObj.put("country", this.country);
            }

            if (this.phone != null) {
                jsonObj.put("phone", this.phone);
            }
            if (this.email != null) {
                jsonObj.put("email", this.email);
            }

            final JSONArray planIdentifiers = new JSONArray();
            for (String identifier : this.planIdentifiers) {
                planIdentifiers.put(identifier);
            }
            jsonObj.put("planIdentifiers", planIdentifiers);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }
}
