/*
 * Shows student thumbnails in a RecyclerView from JSON records, filters them by name or mobile
 * number, and marks the students that have an NFC tag. Tapping a thumbnail enlarges it, stores
 * that student as the selection and shows the student's details in a snackbar. assignTag then
 * posts the selection with the tag to the server; on success it updates the id-to-tag map, speaks
 * a confirmation and refreshes the list. The student list, its filtered view, the tag map and the
 * selection are shared between the adapter and its view holders.
 */
package com.solravex.adapters;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solravex.adminconsole.R;
import com.solravex.app.TheApp;
import com.solravex.text.TextHighlighter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentAdapter extends RecyclerView.Adapter<StudentAdapter.StudentViewHolder> {
    private static final String TAG = StudentAdapter.class.getSimpleName();
    View selectedView;
    private Context context;
    private List<JSONObject> students = new ArrayList<>();
    /**
     * These are the rows actually displayed: the same list object as students when the filter is
     * empty, otherwise a new list that applyFilter builds.
     */
    private List<JSONObject> filteredStudents;
    private int lastAnimatedPosition = -1;
    private String filter = "";
    // student id -> assigned NFC tag
    private JSONObject nfcTags = new JSONObject();
    /**
     * Set only by a thumbnail tap and read by assignTag, so it stays null until the first tap and
     * stays set after the snackbar is closed.
     */
    private JSONObject selectedStudent;
    private float selectedScaleX;
    private float selectedScaleY;
    private ImageLoader imageLoader;
    TextToSpeech textToSpeech;


    /**
     * Loads the error sound and a text-to-speech engine once per adapter; the engine's language is
     * the device default locale, and its init status is ignored.
     */
    public StudentAdapter(Context context) {
        this.context = context;
        filteredStudents = new ArrayList<>();
        imageLoader = ImageLoader.getInstance();
        alertSound = MediaPlayer.create(this.context, R.raw.error);
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // do nothing
            }
        });
        Locale currentLocale = Locale.getDefault();
        textToSpeech.setLanguage(currentLocale);
    }

    /**
     * Only positions beyond the highest already animated get the fly-in. Binding 0 to 5 animates
     * each; rebinding 3 then does nothing, and binding 6 animates. The counter starts at -1 and is
     * never reset.
     */
    private void animateEntry(View view, int position) {
        if (position > lastAnimatedPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.fly_in);
            view.startAnimation(animation);
            lastAnimatedPosition = position;
        }
    }

    /**
     * Tests the lowercased name first, then the mobile number as stored, and continue keeps a
     * student who matches both from being added twice. With filter "ra", the name "Ravi" matches;
     * a record missing "n" is still tested on "m".
     */
    private void applyFilter() {
        if ((filter == null) || filter.isEmpty()) {
            filteredStudents = students;
            return;
        }
        if (students != null) {
            filteredStudents = new ArrayList<>();
            for (int i = 0; i < students.size(); i++) {
                JSONObject student = students.get(i);
                try {
                    String name = student.getString("n");
                    name = name.toLowerCase();
                    if (name.contains(filter)) {
                        filteredStudents.add(student);
                        continue;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    String mobile = student.getString("m");
                    if (mobile.contains(filter)) {
                        filteredStudents.add(student);
                        continue;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String decodeUrl(String imageUrl) {
        imageUrl = imageUrl.replace("%3A", ":");
        imageUrl = imageUrl.replace("%2F", "/");
        return imageUrl;
    }

    // drops the entry whose value is the given tag, if any
    private void removeTag(String tag) {
        // The matching key is only recorded here and is removed after the loop, so nfcTags is not
        // changed while its key iterator is in use; only the first match is removed.
        Iterator<String> itr = nfcTags.keys();
        String key = null;
        while (itr.hasNext()) {
            String candidate = itr.next();
            try {
                String value = nfcTags.getString(candidate);
                if (value.compareTo(tag) == 0) {
                    key = candidate;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (key != null) {
            nfcTags.remove(key);
        }
    }

    @Override
    public StudentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View listItem = inflater.inflate(R.layout.list_item_student_thumbnail, parent, false);
        return new StudentViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(StudentViewHolder holder, int position) {
        JSONObject joStudent = filteredStudents.get(position);
        holder.student = joStudent;
        try {
            String name = joStudent.getString("n");
            String id = joStudent.getString("d");
            // Both branches set the drawables because holders are reused; without the else, a
            // recycled row could keep another student's NFC badge.
            if (nfcTags.has(id)) {
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.nfc_tag_gold, 0);
            } else {
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            TextHighlighter.setHighlightedText(holder.nameView, " " + name, filter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The default picture is set before loading so a reused holder doesn't show the previous
        // student; if "p" is missing, the image is left as it was.
        try {
            String url = joStudent.getString("p");
            url = decodeUrl(url);
            holder.imageView.setImageResource(R.drawable.default_profile_picture);
            imageLoader.displayImage(url, holder.imageView);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        animateEntry(holder.itemView, position);

    }

    @Override
    public int getItemCount() {
        return filteredStudents.size();
    }

    /**
     * The argument must not be null, since toLowerCase is called on it before applyFilter runs.
     */
    public void setFilter(String filter) {
        this.filter = filter.toLowerCase();
        applyFilter();
    }

    /**
     * Stores the caller's list itself; with an empty filter, filteredStudents is that same list.
     */
    public void setStudents(List<JSONObject> students) {
        this.students = students;
        applyFilter();
    }

    /**
     * Inverts a map keyed by tag, whose values hold the student id under "d", into nfcTags keyed
     * by id: {"T1":{"d":"42"}} adds "42" -> "T1". A later tag for the same id overwrites the
     * earlier one.
     */
    public void addTags(JSONObject tags) {
        Iterator<String> itr = tags.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            try {
                JSONObject joTag = tags.getJSONObject(key);
                String id = joTag.getString("d");
                nfcTags.put(id, key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        notifyDataSetChanged();
    }

    public void assignTag(final String tag) {
        // Posts the tag with the current selection; the reply is the tagged student record, and
        // its "d" and "n" keys are read below.
        TheApp.getServerApi().postNfc(tag, selectedStudent, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v(TAG, "Tag Saved " + tag);
                Log.v(TAG, "Tagged joStudent " + response);
                try {
                    String id = response.getString("d");
                    String name = response.getString("n");
                    // Removing first detaches the tag from its previous student; the put by id
                    // then replaces any tag that this student already had.
                    removeTag(tag); // remove old stuff
                    nfcTags.put(id, tag);
                    String text = "Tag assigned to " + name;
                    // API 21 and above use the speak overload that takes an utterance id, here the
                    // student id; older versions use the three-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
                    } else {
                        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed post only plays the error sound and logs; nfcTags is left unchanged.
                alertSound.start();
                Log.v(TAG, "Failed to save NFC tag " + tag);
                Log.v(TAG, "Volley Error " + error.toString());
            }
        });
    }

    MediaPlayer alertSound;

    /**
     * Captures the item's scale when the holder is created, so a tap enlarges it to 1.4 times that
     * scale (1.0 becomes 1.4) and closing returns it exactly.
     */
    public class StudentViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView nameView;
        JSONObject student;
        ImageView imageView;
        private float originalScaleX;
        private float originalScaleY;

        public StudentViewHolder(final View itemView) {
            super(itemView);
            view = itemView;
            nameView = (TextView) itemView.findViewById(R.id.itemName);
            imageView = (ImageView) itemView.findViewById(R.id.itemImage);
            originalScaleX = view.getScaleX();
            originalScaleY = view.getScaleY();
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns the previously selected thumbnail to its saved scale and to z 1
                    // before this one is raised to z 100, so the tapped one draws above its
                    // neighbours.
                    if (selectedView != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            selectedView.setZ(1);
                        }
                        selectedView.animate().scaleX(selectedScaleX).scaleY(selectedScaleY).setDuration(200);
                    }
                    view.animate().scaleX(originalScaleX * 1.4f).scaleY(originalScaleY * 1.4f).setDuration(200);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        view.setZ(100);
                    }
                    selectedScaleX = originalScaleX;
                    selectedScaleY = originalScaleY;
                    selectedView = view;
                    selectedStudent = student;
                    // Each detail line is added in its own try, so a missing key drops only that
                    // line; "s" is an object and appears as its JSON text.
                    String text = "";
                    try {
                        text = "Name : " + student.getString("n");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        text += "\nMobile : " + student.getString("m");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        text += "\nClass : " + student.getString("c");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        text += "\nStop : " + student.getJSONObject("s");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        text += "\nRoute : " + student.getString("r");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    final Snackbar snackbar = Snackbar.make(imageView, text, Snackbar.LENGTH_INDEFINITE);
                    TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    tv.setMaxLines(10);
                    // Closing restores this view's scale and elevation but leaves selectedView and
                    // selectedStudent set, so assignTag still targets this student.
                    snackbar.setAction(" X ", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                view.setZ(1);
                            }
                            view.animate().scaleX(originalScaleX).scaleY(originalScaleY).setDuration(200);
                            snackbar.dismiss();
                        }
                    });
                    snackbar.show();
                }
            });
        }
    }

}
