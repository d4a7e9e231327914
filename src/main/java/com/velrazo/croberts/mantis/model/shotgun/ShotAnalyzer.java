/*
 * Turns one shotgun shot's recorded yaw and pitch readings into a downsampled path of HeatShot
 * points and a list of ShotFlag events that mark phases of the swing. analyze drives everything:
 * it builds samples, feeds each step's movement into velocityTrack (refreshed into accelTrack and
 * smoothingTrack), then runs the detectors in a fixed order before dropping negative-index flags,
 * assigning letters and computing timings. The samples list, the three tracks and preshotAllowed
 * are instance state shared by every step, and each flag index is a position in samples, so
 * trimming samples in addMomentOfStillness shifts every flag recorded before it. After analysis,
 * the public series, value and scale getters read the tracks, and normalizeSamples and trimSamples
 * adjust the samples.
 */
package com.velrazo.croberts.mantis.model.shotgun;

import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ShotAnalyzer {
    private String tag = "ShotPhysics";
    /**
     * Downsampled path points. analyze calls velocityTrack.addSample exactly once per sample it
     * appends, so velocityTrack values are read with sample indices throughout this class.
     */
    public ArrayList<HeatShot> samples;
    /**
     * accelTrack is refreshed from velocityTrack and smoothingTrack from accelTrack after every
     * sample; the series and value getters choose among them by label.
     */
    public MotionStats velocityTrack, accelTrack, smoothingTrack;
    /**
     * Cleared by adjustPreshot whenever it has to move the window start; nothing in this class
     * sets it back to true, so later analyze calls on the same instance also skip addPreshotHit.
     */
    private boolean preshotAllowed = true;

    public ShotAnalyzer() {
        samples = new ArrayList<>();

        velocityTrack = new MotionStats();
        accelTrack= new MotionStats();
        smoothingTrack = new MotionStats();

    }

    /**
     * Finds the last bend on the path from start to end by repeated farthest-from-chord search: it
     * scans forward, stops at a hit sample or one within 1.8 of the end, and keeps the sample
     * farthest from segment start–end. It then recurses from that sample. A level with no
     * candidate returns its own start, except level 0, which returns null.
     */
    private Integer findLockonIndex(ShotgunShot shot, int start, int end, int level) {
        HeatShot a = getSample(start);
        HeatShot b = getSample(end);
        // An out-of-range start or end makes the search return null at any level.
        if(a == null || b == null)
            return null;
        double high = 0.0;
        Integer lockon_index = null;
        for (int index = start; index < end; index++) {
            if(index < 0 || index >= samples.size())
                continue;
            HeatShot c = samples.get(index);
            if(c.hit || Utilities.distance(b, c) < 1.8)
                break;

            double distance = distanceToSegment(c, a, b);
            // high holds the best distance plus 0.5, so the first candidate must be over 0.5 off
            // the chord and each later one at least 1.0 farther than the current best.
            if(distance > high + 0.5) {
                high = 0.5 + distance;
                lockon_index = index;
            }
        }
        if(lockon_index == null) {
            if (level == 0)
                return null;

            return start;
        }
        // Example: start 10, end 60, sample 30 is 2.0 off, so recurse on 30..60; if nothing there
        // is over 0.5 off, level 1 returns 30. The start sample lies on its own chord, so each
        // level moves strictly forward and the recursion ends.
        return findLockonIndex(shot, lockon_index, end, level + 1);
    }

    /**
     * Computes the mount-to-shot angle, stores it in timeOffset and, in training mode, sets a
     * position letter: a sequence-1 shot gets it from the angle, and a later shot copies it from
     * the first shot of the set that contains it.
     */
    private void assignLetters(ShotgunShot shot) {
        ShotFlag mount_flag = null;
        ShotFlag shot_flag = null;
        for (ShotFlag flag : shot.events){
            // By operator precedence this reads (no mount yet and START) or MOUNT, so the first
            // START is used until a MOUNT appears and then the last MOUNT wins; for SHOT the last
            // one wins.
            if(mount_flag == null && flag.getType().equals("START") || flag.getType().equals("MOUNT")) {
                mount_flag = flag;
            } else if(flag.getType().equals("SHOT"))
                shot_flag = flag;
        }
        if(mount_flag != null && shot_flag != null) {
            double angle = Utilities.angleDegrees(samples.get(shot_flag.index), samples.get(mount_flag.index));
            shot.timeOffset = angle;
            if(ShotgunController.getInstance().isTrainingMode) {
                Logger.logDebug(tag, shot.number + ": getting letter for " + shot.outcome);
                // Example: angle 100 gives C for a shot that is not a second outcome, since it
                // falls in (75,105), but L for a second outcome, since it lies in [90,270]; angle
                // 300 gives R and H respectively.
                if (shot.sequence == 1) {
                    String  letter = "R";
                    if(shot.isOutcomeSecond()) {
                        if(angle >= 90 && angle <= 270) {
                            letter = "L";
                        } else  {
                            letter = "H";

                        }

                    } else if(angle >= 105 && angle <= 255) {
                        letter = "L";

                    } else if((angle > 75 && angle < 105) || (angle > 255 && angle < 285)) {
                        letter = "C";
                    }

                    shot.positionLetter = letter;
                } else {
                    // The loop does not stop at the first match, so a shot in several sets ends
                    // with the letter of the last one.
                    for (ShotgunSet set : ShotgunController.getInstance().history.getSets()) {
                        if(set.containsShot(shot)) {
                            ShotgunShot starter = set.getShots().get(0);
                            if (shot.isOutcomeSecond()) { // if the second shot and the first shot was not marked as hold, it might need to be a right
                                // The starter's own letter is rewritten before it is copied:
                                // positions 0–4 turn H into D and anything else into R, positions
                                // 5–7 turn L into D and anything else into R, and other positions
                                // leave it unchanged.
                                if (starter.position >= 0 && starter.position <= 4) {
                                    starter.positionLetter = starter.positionLetter.equals("H") ? "D" : "R";
                                } else if (starter.position >= 5 && starter.position <= 7) {
                                    starter.positionLetter = starter.positionLetter.equals("L") ? "D" : "R";
                                }
                            }

                            shot.positionLetter = starter.positionLetter;
                            shot.position = starter.position;

                        }
                    }
                }
            }

        }
    }

    /**
     * Reports whether the run of values that begins at start holds one larger than 0.031 in size;
     * the run ends, with false, at the first value whose sign is opposite to the one at start.
     * direction names the ending sign, so a negative first value stores POSITIVE. Example: -0.01,
     * -0.02, -0.04 returns true at the third; -0.01, +0.02 returns false. A zero first value is
     * treated like a positive one, and a null at start leaves direction empty, so no sign ends the
     * scan.
     */
    private boolean hasSignificantMove(int start, ArrayList<Float> values) {
        String direction = "";
        for (int i = start; i < values.size(); i++) {
            Float value = values.get(i);
            if(value == null) continue;

            if(i == start) {
                if(value < 0)
                    direction = "POSITIVE";
                else
                    direction = "NEGATIVE";
            }

            if(value > 0 && direction.equals("POSITIVE")) {
                break;
            }

            if(value < 0 && direction.equals("NEGATIVE")) {
                break;
            }


            if(Math.abs(value) > 0.031) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the event list without flags whose index is negative, keeping the others in their
     * order.
     */
    private void removeInvalidHits(ShotgunShot shot) {
        ArrayList<ShotFlag> hits = new ArrayList<>();
        for (ShotFlag flag : shot.events) {
            if(flag.getIndex() < 0)
                continue;

            hits.add(flag);
        }
        shot.events = hits;
    }

    /**
     * Places MOMENT_OF_STILLNESS at the last calm sample before the biggest recent movement, then
     * cuts leading samples so the path starts at most 150 samples before it and, through
     * adjustPreshot, within 4 of it. The front is cut whenever the window start is above 0, even
     * when adjustPreshot changed nothing.
     */
    private void addMomentOfStillness(ShotgunShot shot) {
        int index = findPeakIndex(); // work backwards to find the biggest recent movement
        index = findStillIndex(index);

        int sequence = shot.sequence;

        ShotFlag still = new ShotFlag(index, "MOMENT_OF_STILLNESS", sequence);

        // Example: stillness at 120 gives start 0; if sample 0 is more than 4 from sample 120,
        // adjustPreshot moves the start to 60 or later and that many samples are cut.
        int start = still.index - 150;
        if(start < 0)
            start = 0;
        shot.events.add(still);

        int correct_start = adjustPreshot(shot.number, start, still.index, 0);
        if(correct_start > 0) {
            shot.truncate(correct_start);
            // samples becomes a copy of the tail, so every index into it now counts from
            // correct_start.
            samples = new ArrayList<>(samples.subList(correct_start, samples.size()));
            velocityTrack.setWindow(correct_start);
            accelTrack.setWindow(correct_start);
            smoothingTrack.setWindow(correct_start);
        }

        ArrayList<ShotFlag> adjusted_events = new ArrayList<>();
        for (ShotFlag flag : shot.events) {
            // Every flag moves back by correct_start. With correct_start 40, a flag at 190 lands
            // at 150, and any flag before 40 goes negative; removeInvalidHits drops those at the
            // end of analyze.
            flag.index = flag.getIndex() - correct_start;
            adjusted_events.add(flag);
        }
        shot.events = adjusted_events;

    }

    /**
     * Gives leading samples that have no color the color of the first sample that has one, or 0
     * when none has; samples after that first colored one are left alone, null or not.
     */
    private void backfillVelocity() {
        ArrayList<HeatShot> needy = new ArrayList<>();
        int intensity = 0;
        for (HeatShot sample : samples) {
            if(sample.color == null) {
                needy.add(sample);
                continue;
            }

            intensity = sample.color;
            break;

        }
        for (HeatShot needy_sample : needy) {
            needy_sample.setColor(intensity);
        }
    }

    /**
     * Shortest distance from location to segment A–B: param is the projection of A→location onto
     * A→B as a fraction of its length, and values below 0 or above 1 snap to A or B. Example:
     * A(0,0), B(10,0), location (5,3) gives param 0.5, nearest point (5,0), distance 3; location
     * (-2,1) gives param -0.2, so the distance is to A, about 2.24.
     */
    private double distanceToSegment(HeatShot location, HeatShot segmentA, HeatShot segmentB) {
        double val1 = location.x - segmentA.x;
        double val2 = location.y - segmentA.y;
        double val3 = segmentB.x - segmentA.x;
        double val4 = segmentB.y - segmentA.y;

        double val5 = val1 * val3 + val2 * val4;
        double val6 = val3 * val3 + val4 * val4;

        // A zero-length segment keeps param at -1, so the distance is measured to A.
        double param = -1.0;
        if (val6 != 0) //in case of 0 length line
            param = val5 / val6;

        double xx, yy;

        if (param < 0 || (segmentA.x == segmentB.x && segmentA.y == segmentB.y)) {
            xx = segmentA.x;
            yy = segmentA.y;
        } else if (param > 1) {
            xx = segmentB.x;
            yy = segmentB.y;
        } else {
            xx = segmentA.x + param * val3;
            yy = segmentA.y + param * val4;
        }

        double dx = location.x - xx;
        double dy = location.y - yy;

        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Ensures a LOCKON lies after the mount: with no LOCKON, or with the last LOCKON at or before
     * the chosen mount, it falls back to addLockonFallback. analyze runs this after markMount, so
     * a MOUNT from that step takes the place of START.
     */
    private void validateLockon(ShotgunShot shot) {
        ShotFlag lockon_flag = null;
        ShotFlag mount_flag = null;
        for (ShotFlag flag : shot.events){
            if(flag.type.equals("SHOT")) continue;
            if(mount_flag == null && flag.type.equals("START") || flag.type.equals("MOUNT")) {
                mount_flag = flag;
            } else if(flag.type.equals("LOCKON")) {
                lockon_flag = flag;
            }
        }

        if(lockon_flag == null) {
            Logger.logDebug(tag, shot.number + ": LOCKON never found");
            addLockonFallback(shot);
        } else if(mount_flag != null && lockon_flag.index <= mount_flag.index) {
            // The old flag is removed first so the fallback's LOCKON is the only one left.
            shot.events.remove(lockon_flag);
            Logger.logDebug(tag, shot.number + ":LOCKON was behind");
            addLockonFallback(shot);
        }

    }

    /**
     * Looks for LOCKON before the first SHOT: findLockonStart picks a window start that shows a
     * bend, findLockonIndex finds the bend inside it, and the midpoint is used when it finds none.
     * Example: window 70 to shot 120 with no bend found puts LOCKON at 95. With no window start,
     * nothing is added and validateLockon falls back later.
     */
    private void addLockonHit(ShotgunShot shot) {
        ShotFlag shot_flag = null;
        for (ShotFlag flag : shot.events) {
            if(flag.type.equals("SHOT")) {
                shot_flag = flag;
                break;
            }
        }

        if(shot_flag == null) return;

        int shot_index = shot_flag.index;

        Integer end_lockon = shot_index;
        Integer start_lockon = findLockonStart(shot, shot_index, end_lockon);
        if(start_lockon != null) {
            Logger.logDebug(tag, shot.number + ": LOCKON start the search at " + start_lockon);
            Integer lockon_index = findLockonIndex(shot, start_lockon, end_lockon, 0);
            if (lockon_index != null) {
                Logger.logDebug(tag, shot.number + ": LOCKON found at " + lockon_index);
                ShotFlag lockon = new ShotFlag(lockon_index, "LOCKON", shot.sequence);
                shot.events.add(lockon);
            } else {
                Logger.logDebug(tag, shot.number + ": LOCKON guess the mid");
                ShotFlag lockon = new ShotFlag(start_lockon + (end_lockon - start_lockon) / 2, "LOCKON", shot.sequence);
                shot.events.add(lockon);
            }

        }
    }

    /**
     * Scans backward from the newest sample over at most 201 non-recoiling samples that have a
     * velocity magnitude and returns the index of the largest. Only a strictly larger value
     * replaces the peak, so ties keep the later index; 0 is returned when nothing qualifies.
     */
    private int findPeakIndex() {
        int peak_index = 0;
        Float peak = null;
        int checked = 0;

        for (int i = samples.size() - 1; i >= 0 && checked <= 200; i--) {
            if(samples.get(i).recoiling) continue;

            Float value = velocityTrack.magnitude.values.get(i);

            if(value == null) continue;

            if(peak == null || value > peak) {
                peak_index = i;
                peak = value;
            }

            checked++;

        }
        return peak_index;
    }

    /**
     * Walks backward from start, inclusive, to the nearest velocity magnitude below 0.05, skipping
     * nulls; 0 is returned when none is calm.
     */
    private int findStillIndex(int start) {
        for (int i = start; i >= 0 ; i--) {
            Float value = velocityTrack.magnitude.values.get(i);
            if(value == null) continue;

            if(value < 0.05) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns the first index where horizontal velocity changes sign from the first non-null
     * value, zero counting as not positive. Scanning stops after the first non-null value past
     * index 10. Example: null, 0.2, 0.1, -0.05 returns 3; with no flip in range, 0 is returned and
     * logged.
     */
    private int findDirectionFlipIndex(ShotgunShot shot) {
        Boolean was_positive = null;
        Boolean is_positive;
        Float horizontal_movement;
        for (int i = 0; i < velocityTrack.horizontal.values.size(); i++) {
            horizontal_movement = velocityTrack.horizontal.values.get(i);
            if(horizontal_movement == null) continue;

            if(was_positive == null) {
                was_positive = horizontal_movement > 0;
            } else {
                is_positive = horizontal_movement > 0;
                if(is_positive != was_positive) {
                    return i;
                }
            }

            if(i > 10)
                break;
        }

        Logger.logDebug(tag, shot.number + ": NOT MOVING SECOND SHOT");
        return 0;
    }

    /**
     * Halves the gap between start and end until the start sample is within 4 of the end sample by
     * Utilities.distance, clearing preshotAllowed whenever a move is needed; after more than 100
     * levels it returns the current start. Example: start 0, end 120: if sample 0 is too far, try
     * 60, then 90, returning the first start close enough. A start or end outside samples returns
     * start unchanged.
     */
    private int adjustPreshot(int shot_number, int start, int end, int level) {
        if(level > 100) {
            Logger.logDebug(tag, shot_number + ": TOO MANY ITERATIONS preshot changing to " + start);
            return start;
        }
        HeatShot a = getSample(start);
        HeatShot b = getSample(end);
        if(a != null && b != null) {
            double distance = Utilities.distance(a, b);
            if (distance > 4) {
                preshotAllowed = false;
                Logger.logDebug(tag, shot_number + ": TOO MUCH preshot distance " + distance);

                int mid = start + Math.abs(end - start) / 2;
                return adjustPreshot(shot_number, mid, end, level + 1);
            }
        }

        if(level == 0) {
            Logger.logDebug(tag, shot_number + ": NO CHANGE NEEDED");
        } else {
            Logger.logDebug(tag, shot_number + ": preshot changing to " + start);
        }
        return start;

    }
    /**
     * Orders flags by ascending index; equal indices compare as 0, so Collections.sort, being
     * stable, keeps their existing order.
     */
    public class IndexComparator implements Comparator<ShotFlag> {
        @Override
        public int compare(ShotFlag a, ShotFlag b) {
            if(a.index < b.index)
                return -1;

            if(a.index > b.index)
                return 1;

            return 0;
        }
    }

    /**
     * Builds samples from the shot's yaw as x and pitch as y, then runs the detectors. The order
     * matters because later steps look up START, MOUNT, SHOT and LOCKON flags placed by earlier
     * ones, and sample indices change when addMomentOfStillness trims the front.
     */
    public void analyze(ShotgunShot shot) {
        ArrayList<Float> vertical_samples = shot.pitch;
        ArrayList<Float> horizontal_samples = shot.yaw;

        // Downsampling step by integer division: a 1000 Hz sampleRate keeps every 10th reading,
        // 250 Hz every 2nd.
        int counter = shot.sampleRate / 100;


        // Holds the last five acceleration magnitudes; their average is passed with the heat ratio
        // to each sample's setValues.
        ArrayList<Float> recent_velocity_samples = new ArrayList<>();

        float scale = ShotgunSettings.getInstance().getHeatRatio();
        Logger.logDebug(tag, shot.number + ": starts at " + shot.startIndex + " out of " + vertical_samples.size() + " shot index at "+ shot.shotIndex);
        int recoil = 0;
        boolean recoiling = false;
        int fudge = 0;
        HeatShot last = null;
        for (int i = shot.startIndex; i < vertical_samples.size(); i += counter) {
            // Readings stop 50 steps past the shot; with step 10 and shotIndex 400, the last
            // reading taken is at most 900.
            if(i > shot.shotIndex + counter * 50)
                break;

            // When shotIndex falls between two downsampled readings, the first reading past it
            // marks the previous sample as the hit and records SHOT there; when it lands exactly
            // on a reading, the block at i == shotIndex does so. Either way recoil becomes 1, so
            // this runs once.
            if(recoil == 0 && i > shot.shotIndex) {
                Logger.logDebug(tag, shot.number + ": Recoil starting at "+ i);
                if(shot.shotIndex != i) {
                    Logger.logDebug(tag, "Shot was between the down sample " + (samples.size() - 1));
                    samples.get(samples.size() - 1).hit = true;
                    ShotFlag shotFlag = new ShotFlag(samples.size() - 1, "SHOT", shot.sequence);
                    shot.events.add(shotFlag);
                }
                recoil = 1;
                recoiling = true;
            }
            // For the first 21 samples after the shot the tracks are disabled, since fudge must
            // pass 20 before active turns true; before the shot they stay enabled.
            if(recoiling) {
                boolean active = fudge > 20;
                velocityTrack.setEnabled(active);
                accelTrack.setEnabled(active);
                smoothingTrack.setEnabled(active);

                fudge++;
            } else {
                velocityTrack.setEnabled(true);
                accelTrack.setEnabled(true);
                smoothingTrack.setEnabled(true);
            }

            HeatShot sample = new HeatShot(horizontal_samples.get(i).floatValue(), vertical_samples.get(i));
            sample.setIndex = shot.sequence;
            if(last != null) {
                float dx = sample.x - last.x;
                float dy = sample.y - last.y;
                Float total_movement = velocityTrack.addSample(dx, dy);
                sample.peakValue = total_movement;
                // isHidden marks samples that move more than 0.05 in a step; markDirectionChanges
                // looks only at those.
                if(total_movement != null && total_movement > 0.05f) {
                    sample.isHidden = true;
                }

                accelTrack.copyFrom(velocityTrack);
                smoothingTrack.copyFrom(accelTrack);


                Float acceleration_value = accelTrack.magnitude.last();

                if(acceleration_value != null) {
                    recent_velocity_samples.add(acceleration_value);
                    // Drops the oldest entry once six are held, keeping a five-value window:
                    // values 1 to 6 leave 2 to 6, averaging 4.
                    if (recent_velocity_samples.size() > 5) {
                        recent_velocity_samples.remove(0);
                    }

                    sample.setValues(Utilities.average(recent_velocity_samples), scale);
                }

            } else {
                // The first sample has no predecessor, so every track gets a null entry to stay
                // the same length as samples.
                velocityTrack.addSample(null, null);
                accelTrack.addSample(null, null);
                smoothingTrack.addSample(null, null);
            }
            if(i == shot.shotIndex) {
                sample.hit = true;
                Logger.logDebug(tag, shot.number + ": Recoil starting at "+ i);
                // The SHOT flag is made before this sample is appended, so samples.size() is the
                // index the sample is about to take.
                ShotFlag shotFlag = new ShotFlag(samples.size() , "SHOT", shot.sequence);
                shot.events.add(shotFlag);
                recoil = 1;
                recoiling = true;
            }

            sample.recoiling = recoiling;
            if(shot.sequence > 1 && samples.size() == 0) {
                sample.isHoldPoint = true;
            }
            samples.add(sample);
            last = sample;
        }

        // A later shot gets START at 0, or for a second outcome at the first horizontal flip found
        // by findDirectionFlipIndex.
        if(shot.sequence > 1)  {
            int direction_flip_index = 0;
            if(shot.isOutcomeSecond()) {
                direction_flip_index = findDirectionFlipIndex(shot);
            }
            Logger.logDebug(tag, shot.number + ": STARTING AT "+ direction_flip_index);
            ShotFlag start = new ShotFlag(direction_flip_index, "START", shot.sequence);
            shot.events.add(start);
        }

        backfillVelocity();
        // LOCKON is searched before sequence-1 trimming; its index is shifted with the other flags
        // if trimming follows.
        addLockonHit(shot);


        // START for a first shot defaults to 135 when no MOMENT_OF_STILLNESS exists. Example:
        // stillness at 150 with calm acceleration first found at 146 gives START 146; with none
        // below 0.03 in that stretch, 135.
        if(shot.sequence == 1) {
            addMomentOfStillness(shot);
            ShotFlag start = null;
            int start_index = 135;
            stillness:
            for (ShotFlag flag : shot.events) {
                if(flag.getType().equals("MOMENT_OF_STILLNESS")){
                    start_index = flag.index;
                    int faster_start = start_index - 15;

                    // keep the first calm sample found walking back from the moment of stillness
                    for (; start_index >= flag.index - 15; start_index--) {
                        if(start_index < 0 || start_index >= accelTrack.magnitude.values.size()) continue;
                        Float value = accelTrack.magnitude.values.get(start_index);
                        if(value == null) continue;

                        if(value < 0.03) {
                            // The labeled continue jumps to the next flag without running the
                            // decrement or the fallback assignment, so start_index keeps the calm
                            // index.
                            continue stillness;
                        }
                    }
                    start_index = faster_start;
                }
            }

            // An out-of-range START, such as -5 from stillness at 10 with nothing calm, becomes 0.
            if(start_index < 0 || start_index >= samples.size()) {
                start_index = 0;
            }

            Logger.logDebug(tag, shot.number + ": STARTING AT "+ start_index);
            start = new ShotFlag(start_index, "START", shot.sequence);
            samples.get(start.getIndex()).isHoldPoint = true;
            shot.events.add(start);

            ShotFlag shot_flag = null;
            for (ShotFlag flag : shot.events) {
                if(flag.type.equals("SHOT")){
                    shot_flag = flag;
                    break;
                }
            }

            if(preshotAllowed)
                addPreshotHit(shot, start);


            // A MOUNT is searched only for first outcomes that have a SHOT; otherwise START stands
            // in wherever a mount is looked up.
            if(shot.isOutcomeFirst() && shot_flag != null) {
                markMount(shot, start, shot_flag);
            }

        }

        // removeInvalidHits comes after every detector, so flags pushed negative by trimming are
        // dropped just before letters and timings are computed.
        validateLockon(shot);
        markDirectionChanges(shot);
        addNoodlingHits(shot);
        if(shot.outcome == 0) {
            addLowHoldPoint(shot);
        }
        removeInvalidHits(shot);
        assignLetters(shot);
        shot.computeTimings();


    }
    /**
     * Adds a DIRECTION_CHANGE flag per axis when the sign of horizontal velocity (LEFT at or below
     * 0) or vertical velocity (DOWN at or below 0) differs from the last accepted direction,
     * looking only at isHidden samples. The first qualifying sample only seeds the directions. A
     * change is kept if the sample is recoiling or hasSignificantMove finds a value over 0.031; a
     * rejected change leaves the old direction, so the same switch is tested again at later
     * samples.
     */
    private void markDirectionChanges(ShotgunShot shot) {
        String last_vertical_direction = null;
        String last_horizontal_direction = null;
        for (int i = 0; i < samples.size(); i ++) {
            HeatShot location = samples.get(i);

            if(!location.isHidden) continue;

            Float horizontal_movement = velocityTrack.horizontal.values.get(i);
            Float vertical_movement = velocityTrack.vertical.values.get(i);

            if(horizontal_movement == null || vertical_movement == null)
                continue;

            String vertical_direction;
            if(vertical_movement <= 0) {
                vertical_direction = "DOWN";
            } else {
                vertical_direction = "UP";
            }

            String horizontal_direction;
            if(horizontal_movement <= 0) {
                horizontal_direction = "LEFT";
            } else {
                horizontal_direction = "RIGHT";
            }

            boolean change_horizontal = true;
            boolean change_vertical = true;

            if(last_horizontal_direction == null && last_vertical_direction == null) {
                Logger.logDebug(tag,"SKIP THE FIRST direction change");
            } else if(!last_horizontal_direction.equals(horizontal_direction) || !last_vertical_direction.equals(vertical_direction)) {
                ShotFlag change = new ShotFlag(i, "DIRECTION_CHANGE", shot.sequence);
                if(!last_horizontal_direction.equals(horizontal_direction)) {
                    change_horizontal = location.recoiling || hasSignificantMove(i, velocityTrack.horizontal.values);
                    change.attributes.put("letter", horizontal_direction.equals("LEFT") ? "L" : "R");
                    change.attributes.put("direction", horizontal_direction);
                    change.attributes.put("orientation", "HORIZONTAL");
                    // Changes during recoil are still added but marked dismissed.
                    change.dismissed = location.recoiling;
                    if(change_horizontal)
                        shot.events.add(change);
                }

                if(!last_vertical_direction.equals(vertical_direction)) {
                    // A fresh flag is made, so a sample that turns on both axes yields two flags,
                    // each with its own attributes.
                    change = new ShotFlag(i, "DIRECTION_CHANGE", shot.sequence);
                    change_vertical = location.recoiling || hasSignificantMove(i, velocityTrack.vertical.values);
                    change.attributes.put("letter", vertical_direction.equals("UP") ? "U" : "D");
                    change.attributes.put("direction", vertical_direction);
                    change.attributes.put("orientation", "VERTICAL");
                    change.dismissed = location.recoiling;

                    if(change_vertical)
                        shot.events.add(change);
                }

            }
            if(change_horizontal)
                last_horizontal_direction = horizontal_direction;
            if(change_vertical)
                last_vertical_direction = vertical_direction;
        }
    }

    /**
     * Searches for LOCKON between the mount, which is the last MOUNT or else the first START, and
     * the last SHOT, using the midpoint when findLockonIndex finds no bend; mount 40 and shot 100
     * give LOCKON at 70. Nothing is added when either flag is missing.
     */
    private void addLockonFallback(ShotgunShot shot) {
        ShotFlag mount_flag = null;
        ShotFlag shot_flag = null;
        for (ShotFlag flag : shot.events){
            if(flag.type.equals("SHOT"))
                shot_flag = flag;
            else if(flag.type.equals("MOUNT") || (mount_flag == null && flag.type.equals("START"))) {
                mount_flag = flag;
            }
        }

        if(mount_flag == null || shot_flag == null)
            return;

        Integer lockon_index = findLockonIndex(shot, mount_flag.index, shot_flag.index, 0);
        if(lockon_index != null) {
            Logger.logDebug(tag, shot.number + ": LOCKON2 found at " + lockon_index);
            ShotFlag lockon = new ShotFlag(lockon_index, "LOCKON", shot.sequence);
            shot.events.add(lockon);
        } else {
            Logger.logDebug(tag, shot.number + ": LOCKON2 guess the mid");
            ShotFlag lockon = new ShotFlag(mount_flag.index+ (shot_flag.index - mount_flag.index) / 2, "LOCKON", shot.sequence);
            shot.events.add(lockon);
        }
    }

    /**
     * Flags the first direction change after the mount whose sample sits at least 1.3 above or
     * below the mount sample in y while staying under 10 away by Utilities.distance. Example:
     * mount y 5 and change y 3.5 differ by 1.5, so it qualifies if close enough. Shots without a
     * MOUNT get nothing.
     */
    private void addLowHoldPoint(ShotgunShot shot) {
        ArrayList<ShotFlag> direction_changes = new ArrayList<>();
        ShotFlag mount_flag = null;
        ShotFlag shot_flag = null;
        for (ShotFlag flag : shot.events){
            if(flag.type.equals("MOUNT")) {
                mount_flag = flag;
            } else if(flag.type.equals("DIRECTION_CHANGE")) {
                direction_changes.add(flag);
            } else if(flag.type.equals("SHOT")) {
                shot_flag = flag;
            }
        }
        // Sorting by index makes the break below keep the earliest qualifying change.
        Collections.sort(direction_changes, new IndexComparator());

        if(mount_flag == null || shot_flag == null) return;

        double max_distance = 10.0; //no hold point if the point is too far away
        double high_movement = 1.3;

        HeatShot mount_location = samples.get(mount_flag.index);
        for (ShotFlag flag : direction_changes) {
            if(flag.index < 0 || flag.index >= samples.size()) continue;
            if(flag.index <= mount_flag.index) continue;

            String orientation = flag.attributes.get("orientation");
            if(orientation == null) continue;

            HeatShot location = samples.get(flag.index);

            double distance = Utilities.distance(location, mount_location);

            double y = Math.abs(mount_location.y - location.y);
            if(y >= high_movement && distance < max_distance) {
                Logger.logDebug(tag, shot.number + ": LOW HOLD POINT " + y + " -- " + distance);
                ShotFlag hold = new ShotFlag(flag.index, "LOW_HOLD_POINT", shot.sequence);
                shot.events.add(hold);
                break;
            } else  {
                Logger.logDebug(tag, shot.number + ": LOW HOLD POINT but too far away " + y + " -- " + distance);

            }

        }

    }

    /**
     * Looks between START and SHOT for where the downward movement ends once total vertical
     * velocity from all negative samples drops below -4.5. total_vertical is never reset, and the
     * mount is the first non-negative sample ending a negative run after that total is reached.
     * Example: -2, -3, +0.1 puts MOUNT at +0.1; -2, -1, +0.1, -2, +0.5 puts it at +0.5, where the
     * total is -5.
     */
    private void markMount(ShotgunShot shot, ShotFlag start, ShotFlag shot_flag) {
        Logger.logDebug(tag, shot.number +": attempt to mark mount");
        double total_vertical = 0;
        double total_dy = 0;
        Integer mount_index = null;
        Float lowest_slowest = null;

        Boolean best_move = null;
        Integer lowest_index = null;
        HeatShot starting_point = null;
        for (int i = start.index; i < shot_flag.index; i ++) {
            if(i < 0 || i >= samples.size())
                continue;

            Float vertical_move = velocityTrack.vertical.values.get(i);
            if(vertical_move == null)
                continue;

            // total_dy and starting_point only feed the debug log; they never change mount_index.
            if(starting_point != null) {
                double dy =starting_point.y- samples.get(i).y;
                total_dy += dy;
                Logger.logDebug(tag, shot.number + ": total_dy: " + total_dy);


            }
            if(vertical_move < 0) { // only looking for marked downward movement
                if(best_move != null && !best_move){
                    starting_point = samples.get(i);
                }
                if (lowest_slowest == null || vertical_move < lowest_slowest) {
                    lowest_slowest = vertical_move;
                    lowest_index = i;
                }
                best_move = true;
                total_vertical += vertical_move;
            } else {
                if(best_move != null && best_move) {
                    starting_point = null;
                }
                if(total_vertical < -4.5) {
                    Logger.logDebug(tag, shot.number + ": MOUNT plenty of downware movement to be a mount " + total_vertical);
                    if(best_move != null && best_move == true && mount_index == null)
                        mount_index = i;
                } else {
                    Logger.logDebug(tag, shot.number + ": MOUNT not enough downward movmenet to be a mount " + total_vertical);
                }
                best_move = false;
            }
        }
        // Reached when the total passes -4.5 only in a run that lasts until SHOT; the mount then
        // goes to the negative value closest to zero from the steepest downward sample onward.
        if(mount_index == null && total_vertical < -4.5 && lowest_index != null) {
            Logger.logDebug(tag, shot.number + ": MOUNT IT IS ALL DOWN!");

            Float highest_downward = null;
            mount_index = null;
            for (int i = lowest_index; i < shot_flag.index; i ++) {
                Float value = velocityTrack.vertical.get(i);
                if(value == null) continue;

                if(value < 0) {
                    if(highest_downward == null || value > highest_downward) {
                        highest_downward = value;
                        mount_index = i;//taking the highest one in this case so long as it isn't positive (not a stop)
                    }
                }
            }

            if(mount_index != null)
                Logger.logDebug(tag, shot.number + ": closest I could get was " + highest_downward + " at " + mount_index);
        }
        if(mount_index != null) {
            ShotFlag mount = new ShotFlag(mount_index, "MOUNT", shot.sequence);
            shot.events.add(mount);
        }
    }

    /**
     * Adds PRESHOT 25 samples before START, not below 0, when START is more than 2 from the first
     * kept sample. Its reason comes from the angle of the vector from START back to that sample,
     * brought into [0,360). Example: first sample (0,3) and START (0,0) give 90 degrees, PUSHING;
     * first sample (3,0) gives 0, ANTICIPATING LEFT.
     */
    private void addPreshotHit(ShotgunShot shot, ShotFlag starting_point) {
        if(samples.size() == 0)
            return;

        HeatShot origin = samples.get(0);

        HeatShot start = samples.get(starting_point.index);
        double distance = Utilities.distance(origin, start);
        double max_distance = 2.0;
        if(distance > max_distance) {
            Logger.logDebug(tag, shot.number + ": preshot movement "+distance);

            double pre_shot_angle = Math.toDegrees(Math.atan2(origin.y - start.y, origin.x - start.x));
            while (pre_shot_angle < 0)
                pre_shot_angle = 360 + pre_shot_angle;

            int offset = starting_point.index - 25;
            if(offset < 0)
                offset = 0;


            ShotFlag preshot = new ShotFlag(offset, "PRESHOT", shot.sequence);
            // (45,135) is PUSHING, [0,45] and (315,360] are ANTICIPATING LEFT, [135,225) is
            // ANTICIPATING RIGHT, and the rest, [225,315], is ANTICIPATING CENTER.
            if(pre_shot_angle > 45 && pre_shot_angle < 135) {
                preshot.attributes.put("reason", "PUSHING");
            } else if(pre_shot_angle <= 45 && pre_shot_angle >= 0 || pre_shot_angle > 315 && pre_shot_angle <= 360) {
                preshot.attributes.put("reason", "ANTICIPATING LEFT");
            } else if(pre_shot_angle >= 135 && pre_shot_angle < 225) {
                preshot.attributes.put("reason", "ANTICIPATING RIGHT");
            } else {
                preshot.attributes.put("reason", "ANTICIPATING CENTER");
            }

            shot.events.add(preshot);
        } else {
            Logger.logDebug(tag, shot.number + ": holding is_hold! " + distance);
        }
    }

    /**
     * Moves a window start back 50 at a time while the end stays at hard_block, until some sample
     * in the window is over 0.5 off the chord from window start to hard_block. It returns the
     * window start, not the bent sample, and the scan stops early at a sample within 1.8 of
     * hard_block. Example: shot at 120 tries 70, then 20, then 0; if 0 shows no bend, the next
     * call gets shot_index 0 and returns null.
     */
    private Integer findLockonStart(ShotgunShot shot, int shot_index, int hard_block) {
        Integer lockon_start = null;

        if(shot_index == 0)
            return null;
        int start = shot_index -50;
        if(start < 0)
            start = 0;

        HeatShot location = getSample(start);
        HeatShot hilt = getSample(hard_block);
        if(location == null || hilt == null)
            return null;
        double high = 0.0;
        for (int index = start; index < hard_block; index++) {
            HeatShot c = getSample(index);
            if(Utilities.distance(hilt, c) < 1.8)
                break;
            double distance = distanceToSegment(c, location, hilt);
            if(distance > high + 0.5) {
                high = 0.5 + distance;
                lockon_start = index;
            }
        }
        if(lockon_start == null)
            return findLockonStart(shot, start, hard_block);
        return start;
    }

    /**
     * Reads the heat ratio once and passes it to updateHeatColor on every sample.
     */
    public void normalizeSamples() {
        float scale = ShotgunSettings.getInstance().getHeatRatio();

        for (HeatShot sample : samples) {
            sample.updateHeatColor(scale);
        }

    }

    /**
     * Keeps the first size minus 30 samples: 200 samples become 170, and each track gets that same
     * count through setSmoothing.
     */
    public void trimSamples() {
        int max = samples.size();

        int paddingTotal = 50;


        int splitIndex = max - paddingTotal + 20;

        samples = new ArrayList<>(samples.subList(0, splitIndex));

        velocityTrack.setSmoothing(splitIndex);
        accelTrack.setSmoothing(splitIndex);
        smoothingTrack.setSmoothing(splitIndex);
    }

    /**
     * Returns a vertical series chosen by label: absolute acceleration for Accel Summation, signed
     * acceleration for Accel Direction, absolute velocity for Velocity Summation, signed velocity
     * for any other text.
     */
    public ValueSeries getSmoothedSeries(String summation) {
        if(summation.equals("Accel Summation")) {
            return accelTrack.absVertical;
        } else if(summation.equals("Accel Direction")) {
            return accelTrack.vertical;
        } else if(summation.equals("Velocity Summation")) {
            return velocityTrack.absVertical;
        } else {
            return velocityTrack.vertical;
        }
    }
    /**
     * Horizontal counterpart of getSmoothedSeries with the same label mapping.
     */
    public ValueSeries getRawSeries(String summation) {
        if(summation.equals("Accel Summation")) {
            return accelTrack.absHorizontal;
        } else if(summation.equals("Accel Direction")) {
            return accelTrack.horizontal;
        } else if(summation.equals("Velocity Summation")) {
            return velocityTrack.absHorizontal;
        } else {
            return velocityTrack.horizontal;
        }
    }
    /**
     * Magnitude series: acceleration for either Accel label, velocity for any other text.
     */
    public ValueSeries getTotalSeries(String summation) {
        if(summation.equals("Accel Summation") || summation.equals("Accel Direction")) {
            return accelTrack.magnitude;
        }
        return velocityTrack.magnitude;
    }
    /**
     * Scale is twice the larger absolute extreme of the series for TOTAL, HORIZONTAL or otherwise
     * vertical, 0.2 when the series has no max or min, and 1.0 whenever the result is under 0.1.
     * Example: max 0.3, min -0.5 gives 1.0; max 0.02, min -0.01 gives 0.04, replaced by 1.0.
     */
    public Float getScale(String orientation, String summation) {
        boolean total = orientation.equals("TOTAL");

        Float scale = 0.2f;

        if(total) {
            ValueSeries series = getTotalSeries(summation);
            if(series.max != null && series.min != null) {
                if (Math.abs(series.max) > Math.abs(series.min)) {
                    scale = Math.abs(series.max) * 2.0f;
                } else {
                    scale = Math.abs(series.min) * 2.0f;
                }
            }
        } else if(orientation.equals("HORIZONTAL")) {
            ValueSeries series = getRawSeries(summation);
            if(series.max != null && series.min != null) {
                if (Math.abs(series.max) > Math.abs(series.min)) {
                    scale = Math.abs(series.max) * 2.0f;
                } else {
                    scale = Math.abs(series.min) * 2.0f;
                }
            }
        } else {
            ValueSeries series = getSmoothedSeries(summation);
            if(series.max != null && series.min != null) {
                if (Math.abs(series.max) > Math.abs(series.min)) {
                    scale = Math.abs(series.max) * 2.0f;
                } else {
                    scale = Math.abs(series.min) * 2.0f;
                }
            }

        }

        if(scale < 0.1) {
            scale = 1.0f;
        }
        return scale;
    }

    /**
     * Returns null outside samples; findLockonIndex, findLockonStart and adjustPreshot use that
     * null to end their work on out-of-range indices.
     */
    public HeatShot getSample(int i) {
        if(i  < 0 || i >= samples.size()) {
            return null;
        }
        return samples.get(i);
    }

    /**
     * Chooses series like getScale, but a type naming neither direction selects the absolute
     * series, so Velocity Summation and unknown labels both give absolute values. index must be
     * within the chosen track's values.
     */
    public Float getValueAt(String orient, String type, int index) {
        if(orient.equals("TOTAL")) {
            if(isAccelSeries(type))
                return accelTrack.magnitude.values.get(index);
            return velocityTrack.magnitude.values.get(index);
        }
        if(orient.equals("HORIZONTAL")) {
            if(isAccelSeries(type)) {
                if(type.equals("Accel Direction"))
                    return accelTrack.horizontal.values.get(index);
                return accelTrack.absHorizontal.values.get(index);
            }
            if(type.equals("Velocity Direction"))
                return velocityTrack.horizontal.values.get(index);
            return velocityTrack.absHorizontal.values.get(index);
        }

        if(isAccelSeries(type)) {
            if(type.equals("Accel Direction"))
                return accelTrack.vertical.values.get(index);
            return accelTrack.absVertical.values.get(index);
        }
        if(type.equals("Velocity Direction"))
            return velocityTrack.vertical.values.get(index);
        return velocityTrack.absVertical.values.get(index);
    }

    private boolean isAccelSeries(String series) {
        return series.equals("Accel Direction") || series.equals("Accel Summation");
    }

    /**
     * Between START or MOUNT, whichever comes last in events, and SHOT, the first direction change
     * on each axis becomes an anchor, and every later change on that axis is tested against the
     * anchor, not against the previous change. Any orientation other than VERTICAL is handled as
     * horizontal.
     */
    public void addNoodlingHits(ShotgunShot shot) {
        ArrayList<ShotFlag> direction_changes = new ArrayList<>();
        ShotFlag start_flag = null;
        ShotFlag shot_flag = null;
        for (ShotFlag flag : shot.events){
            if(flag.type.equals("SHOT")) {
                shot_flag = flag;
            } else if(flag.type.equals("MOUNT") || flag.type.equals("START")) {
                start_flag = flag;
            } else if(flag.type.equals("DIRECTION_CHANGE")) {
                direction_changes.add(flag);
            }
        }

        if(start_flag == null || shot_flag == null) return;

        ShotFlag first_vertical_change = null;
        ShotFlag first_horizontal_change = null;
        for (ShotFlag change : direction_changes) {
            // Changes exactly at the start or shot index are excluded.
            if(change.index <= start_flag.index || change.index >= shot_flag.index)
                continue;

            String orientation = change.attributes.get("orientation");
            if(orientation == null) continue;
            if(orientation.equals("VERTICAL")) {
                if(first_vertical_change == null) {
                    Logger.logDebug(tag, shot.number + ": FIRST V CHANGE");
                    first_vertical_change = change;
                } else {
                    Logger.logDebug(tag, shot.number + ": NEXT V CHANGE");
                    ShotFlag possible_noodle = checkNoodling(shot, samples.get(change.index), samples.get(first_vertical_change.index), change);
                    if(possible_noodle != null) {
                        shot.events.add(possible_noodle);
                    }
                }

            } else {
                if(first_horizontal_change == null) {
                    Logger.logDebug(tag, shot.number + ": FIRST V CHANGE");
                    first_horizontal_change = change;
                } else {
                    Logger.logDebug(tag, shot.number + ": NEXT H CHANGE");
                    ShotFlag possible_noodle = checkNoodling(shot, samples.get(change.index), samples.get(first_horizontal_change.index), change);
                    if(possible_noodle != null) {
                        shot.events.add(possible_noodle);
                    }
                }
            }
        }
    }

    /**
     * Returns a NOODLING flag at the given flag's index when the two samples are under 10 apart by
     * Utilities.distance and differ by at least 1.0 in both x and y. Example: (1,0) to (3,2)
     * passes the axis test, while (1,0) to (3,0.5) fails it on y.
     */
    private ShotFlag checkNoodling(ShotgunShot shot, HeatShot current, HeatShot previous, ShotFlag flag)  {
        double distance = Utilities.distance(current, previous);
        if(distance < 10.0) {

            double dx = Math.abs(current.x - previous.x);
            double dy = Math.abs(current.y - previous.y);
            if(dx < 1.0 || dy < 1.0) {
                Logger.logDebug(tag, shot.number + ": NOODLING BUT HARDLY");
            } else {
                Logger.logDebug(tag, shot.number + ": NOODLING");
                return new ShotFlag(flag.index, "NOODLING", shot.sequence);
            }


        } else {
            Logger.logDebug(tag, shot.number + ": NOT NOODLING");
        }
        return null;
    }
}
