/*
 * Turns a fault tag into display data (title, description, and an icon or a video), and turns
 * numeric fault codes into those same tags. faultMessage picks a localized fault string from a
 * fault code, the handedness and the shooter type. The constructor accepts such a string, or its
 * upper-case English form, and fills the fields read by the getters. nextFault links a few fault
 * titles to a follow-up fault, and it returns null for all other titles.
 */
package com.velrazo.croberts.mantis.session;

import android.content.Context;
import android.net.Uri;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.shotgun.R;

public class ShotFault {

    /**
     * Describes a raw video resource and its pixel size, used to fit the clip to a target width.
     * Being an inner class, it needs an enclosing ShotFault, so it is only created inside the
     * constructor.
     */
    public class Video {
        private int width, height;
        private String fileName;

        public Video (int width, int height, String fileName) {
            this.width = width;
            this.height = height;
            this.fileName = fileName;
        }

        /**
         * Keeps the aspect ratio, with the result truncated toward zero. For example, 617 wide on
         * a 1234x474 clip gives 617*474/1234 = 237; 480 wide on a 960x1080 clip gives 540.
         */
        public int scaleHeight (int destWidth) {
            return (int)((double)(destWidth * height) / (double)width);
        }

        /**
         * Builds an android.resource URI that points at the raw resource named fileName inside the
         * given package.
         */
        public Uri toUri (String packageName) {
            return Uri.parse("android.resource://" + packageName + "/raw/" + fileName);
        }

    }

    /**
     * Compares the tag with each known localized string or its English literal, and the first
     * match wins. Fields are declared below, but their initializers run before this body, so
     * noIcon starts true and stays true in every branch that does not clear it. icon stays 0 where
     * no drawable is set, and video stays null where no clip is set.
     */
    public ShotFault (Context context, String tag, int faultCount) {

        if(tag.equals(context.getString(R.string.TOO_MUCH_TRIGGER_STRING)) || tag.equals("TOO MUCH TRIGGER FINGER")) {
            icon = R.drawable.too_much_finger;
            title = context.getString(R.string.TOO_MUCH_TRIGGER_STRING);
            description = context.getString(R.string.DESCRIPTION_TOO_MUCH_TRIGGER_FINGER);
        }
        else if(tag.equals(context.getString(R.string.HEELING_STRING)) || tag.equals("HEELING")) {
            // The wide clips share a 1234x474 size; the threeColumns branches further down use
            // 960x1080 clips.
            video = new Video(1234, 474, "heeling_video");
            title = context.getString(R.string.HEELING_STRING);
            description = context.getString(R.string.DESCRIPTION_HEELING);
        }
        else if(tag.equals(context.getString(R.string.BREAKING_WRIST_UP_STRING)) || tag.equals("BREAKING WRIST UP")) {
            video = new Video(1234, 474, "breaking_wrist_up_video");
            title = context.getString(R.string.BREAKING_WRIST_UP_STRING);
            description = context.getString(R.string.DESCRIPTION_BREAKING_WRIST_UP);
        }
        else if(tag.equals(context.getString(R.string.PUSHING_STRING)) || tag.equals("PUSHING")) {
            icon = R.drawable.pushing;
            title = context.getString(R.string.PUSHING_STRING);
            description = context.getString(R.string.DESCRIPTION_PUSHING);
            // Only some icon branches clear noIcon. The trigger-finger, drooping-head and
            // slapping-trigger branches set an icon but leave noIcon true.
            noIcon = false;
        }
        else if(tag.equals(context.getString(R.string.TOO_LITTLE_TRIGGER_STRING)) || tag.equals("TOO LITTLE TRIGGER FINGER")) {
            icon = R.drawable.too_little_finger;
            title = context.getString(R.string.TOO_LITTLE_TRIGGER_STRING);
            description = context.getString(R.string.DESCRIPTION_TOO_LITTLE_TRIGGER_FINGER);
        }
        else if(tag.equals(context.getString(R.string.TIGHTENING_FINGERS_STRING)) || tag.equals("TIGHTENING FINGERS")) {
            icon = R.drawable.tightening_fingers;
            title = context.getString(R.string.TIGHTENING_FINGERS_STRING);
            description = context.getString(R.string.DESCRIPTION_TIGHTENING_FINGERS);
            noIcon = false;
        }
        else if(tag.equals(context.getString(R.string.SLAPPING_TRIGGER_STRING)) || tag.equals("SLAPPING TRIGGER")) {
            // This branch sets both a video and an icon.
            video = new Video(1234, 474, "slapping_trigger_video");
            icon = R.drawable.slapping_trigger;
            title = context.getString(R.string.SLAPPING_TRIGGER_STRING);
            description = context.getString(R.string.DESCRIPTION_SLAPPING_TRIGGER);
        }
        else if(tag.equals(context.getString(R.string.BREAKING_WRIST_DOWN_STRING)) || tag.equals("BREAKING WRIST DOWN")) {
            video = new Video(1234, 474, "breaking_wrist_down_video");
            title = context.getString(R.string.BREAKING_WRIST_DOWN_STRING);
            description = context.getString(R.string.DESCRIPTION_BREAKING_WRIST_DOWN);
        }
        else if(tag.equals(context.getString(R.string.TIGHTENING_GRIP_STRING)) || tag.equals("TIGHTENING GRIP")) {
            video = new Video(1234, 474, "tightening_grip_video");
            title = context.getString(R.string.TIGHTENING_GRIP_STRING);
            description = context.getString(R.string.DESCRIPTION_TIGHTENING_GRIP);
        }
        else if(tag.equals(context.getString(R.string.THUMBING_STRING)) || tag.equals("THUMBING")) {
            icon = R.drawable.thumbing;
            title = context.getString(R.string.THUMBING_STRING);
            description = context.getString(R.string.DESCRIPTION_THUMBING);
            noIcon = false;
        }
        else if(tag.equals(context.getString(R.string.ANTICIPATING_RECOIL_STRING)) || tag.equals("ANTICIPATING RECOIL")) {
            // Each of the three 960x1080 clips also sets threeColumns, which hasVideo reports.
            video = new Video(960, 1080, "anticipating_recoil_video");
            threeColumns = true;
            title = context.getString(R.string.ANTICIPATING_RECOIL_STRING);
            description = context.getString(R.string.DESCRIPTION_ANTICIPATING_RECOIL);
        }
        else if(tag.equals(context.getString(R.string.NO_FOLLOW_THROUGH_STRING)) || tag.equals("NO FOLLOW THROUGH")) {
            video = new Video(960, 1080, "no_follow_through_video");
            threeColumns = true;
            title = context.getString(R.string.NO_FOLLOW_THROUGH_STRING);
            description = context.getString(R.string.DESCRIPTION_NO_FOLLOW_THROUGH);
        }
        else if(tag.equals(context.getString(R.string.PUSHING_FORWARD_STRING)) || tag.equals("PUSHING FORWARD")) {
            video = new Video(960, 1080, "pushing_forward_video");
            threeColumns = true;
            title = context.getString(R.string.PUSHING_FORWARD_STRING);
            description = context.getString(R.string.DESCRIPTION_PUSHING_FORWARD);
        }
        else if(tag.equals(context.getString(R.string.DROOPING_HEAD_STRING)) || tag.equals("DROOPING HEAD")) {
            icon = R.drawable.drooping_head;
            title = context.getString(R.string.DROOPING_HEAD_STRING);
            description = context.getString(R.string.DESCRIPTION_DROOPING_HEAD);
        }
        else if(tag.equals(context.getString(R.string.POOR_FOLLOW_THROUGH)) || tag.equals("POOR FOLLOW THROUGH")) {
            icon = R.drawable.head_pressure;
            noIcon = false;
            title = context.getString(R.string.POOR_FOLLOW_THROUGH);
            description = context.getString(R.string.DESCRIPTION_POOR_FOLLOW_THROUGH);
        }
        else if(tag.equals(context.getString(R.string.SUPPORT_HAND_PUSHING)) || tag.equals("SUPPORT HAND PUSHING")) {
            // Support-hand pushing and support-hand pulling share one drawable, as do the
            // firing-hand pair and the trigger pair.
            icon = R.drawable.support_hand;
            noIcon = false;
            title = context.getString(R.string.SUPPORT_HAND_PUSHING);
            description = context.getString(R.string.DESCRIPTION_SUPPORT_HAND_PUSHING);
        }
        else if(tag.equals(context.getString(R.string.JERKING_THE_TRIGGER)) || tag.equals("JERKING THE TRIGGER")) {
            icon = R.drawable.trigger;
            noIcon = false;
            title = context.getString(R.string.JERKING_THE_TRIGGER);
            description = context.getString(R.string.DESCRIPTION_JERKING_THE_TRIGGER);
        }
        else if(tag.equals(context.getString(R.string.PULLING_FIRING_HAND)) || tag.equals("PULLING WITH THE FIRING HAND")) {
            icon = R.drawable.firing_hand;
            noIcon = false;
            title = context.getString(R.string.PULLING_FIRING_HAND);
            description = context.getString(R.string.DESCRIPTION_PULLING_FIRING_HAND);
        }
        else if(tag.equals(context.getString(R.string.SHOULDERING_THE_RIFLE)) || tag.equals("SHOULDERING THE RIFLE")) {
            icon = R.drawable.shoulder;
            noIcon = false;
            title = context.getString(R.string.SHOULDERING_THE_RIFLE);
            description = context.getString(R.string.DESCRIPTION_SHOULDERING_THE_RIFLE);
        }
        else if(tag.equals(context.getString(R.string.SUPPORT_HAND_PULLING)) || tag.equals("SUPPORT HAND PULLING")) {
            icon = R.drawable.support_hand;
            noIcon = false;
            title = context.getString(R.string.SUPPORT_HAND_PULLING);
            description = context.getString(R.string.DESCRIPTION_SUPPORT_HAND_PULLING);
        }
        else if(tag.equals(context.getString(R.string.NOT_ENOUGH_TRIGGER_FINGER)) || tag.equals("NOT ENOUGH TRIGGER FINGER")) {
            icon = R.drawable.trigger;
            noIcon = false;
            title = context.getString(R.string.NOT_ENOUGH_TRIGGER_FINGER);
            description = context.getString(R.string.DESCRIPTION_NOT_ENOUGH_TRIGGER_FINGER);
        }
        else if(tag.equals(context.getString(R.string.PUSHING_WITH_FIRING_HAND)) || tag.equals("PUSHING WITH FIRING HAND")) {
            icon = R.drawable.firing_hand;
            noIcon = false;
            title = context.getString(R.string.PUSHING_WITH_FIRING_HAND);
            description = context.getString(R.string.DESCRIPTION_PUSHING_WITH_FIRING_HAND);
        }
        else {
            noIcon = false;
            icon = R.drawable.rifle_9;
        }

    }

    private boolean noIcon = true;
    private boolean threeColumns = false;
    private int icon;
    private String title;
    private String description;
    private Video video;


    /**
     * Only matches the localized strings, not the English literals. For example, the HEELING title
     * gives the ANTICIPATING RECOIL title. A null input, or any title not listed, gives null.
     */
    public static String nextFault(Context context, String currentFault) {

        if (currentFault == null)
            return null;

        if(currentFault.equals(context.getString(R.string.TOO_MUCH_TRIGGER_STRING)))
            return context.getString(R.string.THUMBING_STRING);
        else if(currentFault.equals(context.getString(R.string.HEELING_STRING)))
            return context.getString(R.string.ANTICIPATING_RECOIL_STRING);
        else if(currentFault.equals(context.getString(R.string.PUSHING_STRING)))
            return context.getString(R.string.NO_FOLLOW_THROUGH_STRING);
        else if(currentFault.equals(context.getString(R.string.PUSHING_FORWARD_STRING)))
            return context.getString(R.string.BREAKING_WRIST_DOWN_STRING);
        else if(currentFault.equals(context.getString(R.string.BREAKING_WRIST_DOWN_STRING)))
            return context.getString(R.string.DROOPING_HEAD_STRING);
        else
            return null;

    }

    /**
     * Reads the context from DataController, so that must be set up first. Code 1 returns
     * GREAT_SHOT for any shooter type, before the shooter type is checked.
     */
    public static String faultMessage (int faultType, boolean rightHanded, int shooterType)
    {
        Context context = DataController.getInstance().context;

        if (faultType == 1)
            return context.getString(R.string.GREAT_SHOT);

        // shooter type 0 uses the grip fault messages, any other type the stance fault messages
        if(shooterType == 0)
        {
            // Several codes swap with handedness. For example, code 6 gives HEELING for a
            // right-handed shooter and PUSHING for a left-handed one, and code 10 gives the
            // reverse. Codes 4 and 5 swap the too-much and too-little trigger-finger strings in
            // the same way. Codes outside 1 to 13 give "".
            if(faultType == 2)
                return context.getString(R.string.BREAKING_WRIST_UP_STRING);
            else if(faultType == 6)
                return rightHanded ? context.getString(R.string.HEELING_STRING) : context.getString(R.string.PUSHING_STRING);
            else if(faultType == 10)
                return rightHanded ? context.getString(R.string.PUSHING_STRING) : context.getString(R.string.HEELING_STRING);
            else if(faultType == 3)
                return context.getString(R.string.PUSHING_FORWARD_STRING);
            else if(faultType == 7 || faultType == 11)
                return context.getString(R.string.TIGHTENING_GRIP_STRING);
            else if(faultType == 8 || faultType == 12)
                return context.getString(R.string.TIGHTENING_FINGERS_STRING);
            else if(faultType == 9 || faultType == 13)
                return context.getString(R.string.SLAPPING_TRIGGER_STRING);
            else if(faultType == 5)
                return rightHanded ? context.getString(R.string.TOO_LITTLE_TRIGGER_STRING) : context.getString(R.string.TOO_MUCH_TRIGGER_STRING);
            else if(faultType == 4)
                return rightHanded ? context.getString(R.string.TOO_MUCH_TRIGGER_STRING) : context.getString(R.string.TOO_LITTLE_TRIGGER_STRING);
            else
                return "";
        }

        // For non-zero shooter types, codes 7 to 9 and 11 to 13 give the same pulling pair in
        // opposite handedness. Codes 4 and 5 do the same with the trigger pair, and codes 6 and 10
        // with the pushing pair.
        if (faultType == 2) {
            return context.getString(R.string.POOR_FOLLOW_THROUGH);

        } else if (faultType == 6) {
            return rightHanded ? context.getString(R.string.SUPPORT_HAND_PUSHING) : context.getString(R.string.PUSHING_WITH_FIRING_HAND);
        } else if (faultType == 4) {
            return rightHanded ? context.getString(R.string.JERKING_THE_TRIGGER) : context.getString(R.string.NOT_ENOUGH_TRIGGER_FINGER);

        } else if (faultType == 7 || faultType == 8 || faultType == 9) {
            return rightHanded ? context.getString(R.string.PULLING_FIRING_HAND) : context.getString(R.string.SUPPORT_HAND_PULLING);

        } else if (faultType == 3) {
            return context.getString(R.string.SHOULDERING_THE_RIFLE);

        } else if (faultType == 11 || faultType == 12 || faultType == 13) {
            return rightHanded ? context.getString(R.string.SUPPORT_HAND_PULLING) : context.getString(R.string.PULLING_FIRING_HAND);

        } else if (faultType == 5) {
            return rightHanded ? context.getString(R.string.NOT_ENOUGH_TRIGGER_FINGER) : context.getString(R.string.JERKING_THE_TRIGGER);
        } else if (faultType == 10) {
            return rightHanded ? context.getString(R.string.PUSHING_WITH_FIRING_HAND) : context.getString(R.string.SUPPORT_HAND_PUSHING);
        } else if (faultType == 10) {
            return rightHanded ? context.getString(R.string.PUSHING_WITH_FIRING_HAND) : context.getString(R.string.SUPPORT_HAND_PUSHING);
        } else {
            // Any code not handled above gets this fixed text instead of a fault name.
            return "What the heck?";
        }

    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Video getVideo() {
        return video;
    }

    /**
     * True unless a branch cleared it, so the default is true and an unrecognized tag gives false.
     */
    public boolean isNoIcon() {
        return noIcon;
    }

    /**
     * Reports threeColumns, which only the three 960x1080 video branches set.
     */
    public boolean hasVideo() {
        return threeColumns;
    }
}
