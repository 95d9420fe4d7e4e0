/*
 * A fixed lookup table of activity codes paired with string keys. The public list covers exercise
 * activities, and a separate private list holds motion types. Both are built once, when the object
 * is first used. Entries are plain ActivityType instances, so only code and key can be read from
 * them. A lookup by code finds at most one entry. A lookup by key may match several entries.
 */
package com.tordevo.shealth.data

/**
 * As a singleton, every caller shares the same list instances.
 */
object ActivityTypes {

    /**
     * Kept out of the public list, in the 30001–30004 range, so a search of activityTypes never
     * returns these codes. Their keys are empty strings. Being private, they are reachable only
     * inside this object.
     */
    private val motionTypes = listOf(
        ActivityType(30001, "Stride or Steps", ""),
        ActivityType(30002, "Stroke", ""),
        ActivityType(30003, "Swing", ""),
        ActivityType(30004, "Repetition", "")
    )

    /**
     * Codes rise in thousand-blocks and are unique, but some codes are skipped, such as 7001,
     * 11006 and 16005, so a lookup for them finds nothing. Keys repeat: "cycling" belongs to
     * 11007, 13004 and 15003, and "other" belongs to both 0 and 14012. Mapping a key back to a
     * code is therefore ambiguous, and a first-match search for "cycling" returns 11007.
     */
    val activityTypes = listOf(
        ActivityType(0, "Custom type", "other"),
        ActivityType(1001, "Walking", "walking"),
        ActivityType(1002, "Running", "running"),
        ActivityType(2001, "Baseball, general", "baseball"),
        ActivityType(2002, "Softball, general", "softball"),
        ActivityType(2003, "Cricket", "cricket"),
        ActivityType(3001, "Golf, general", "golf"),
        ActivityType(3002, "Billiards", "billiards"),
        ActivityType(3003, "Bowling, alley", "bowling"),
        ActivityType(4001, "Hockey", "hockey"),
        ActivityType(4002, "Rugby, touch, non-competitive", "rugby"),
        ActivityType(4003, "Basketball, general", "basketball"),
        ActivityType(4004, "Football, general (Soccer)", "soccer"),
        ActivityType(4005, "Handball, general", "handball"),
        ActivityType(4006, "American football, general, touch", "americanFootball"),
        ActivityType(5001, "Volleyball, general, 6~9 member team, non-competitive", "volleyball"),
        ActivityType(5002, "Beach volleyball", "volleyball"),
        ActivityType(6001, "Squash, general", "squash"),
        ActivityType(6002, "Tennis, general", "tennis"),
        ActivityType(6003, "Badminton, competitive", "badminton"),
        ActivityType(6004, "Table tennis", "tableTennis"),
        ActivityType(6005, "Racquetball, general", "racquetball"),
        ActivityType(7002, "Boxing, in ring", "boxing"),
        ActivityType(7003, "Martial arts, moderate pace (Judo, Jujitsu, Karate, Taekwondo)", "martialArts"),
        ActivityType(8001, "Ballet, general, rehearsal or class", "ballet"),
        ActivityType(8002, "Dancing, general (Fork, Irish step, Polka)", "dance"),
        ActivityType(8003, "Ballroom dancing, fast", "dance"),
        ActivityType(9001, "Pilates", "pilates"),
        ActivityType(9002, "Yoga", "yoga"),
        ActivityType(10001, "Stretching", "stretching"),
        ActivityType(10002, "Jump rope, moderate pace (100~120 skips/min), 2 foot skip", "jumpRope"),
        ActivityType(10003, "Hula-hooping", "hulahooping"),
        ActivityType(10004, "Push-ups (Press-ups)", "pushups"),
        ActivityType(10005, "Pull-ups (Chin-up)", "pullups"),
        ActivityType(10006, "Sit-ups", "situps"),
        ActivityType(10007, "Circuit training, moderate effort", "crossfit"),
        ActivityType(10008, "Mountain climbers", "climbing"),
        ActivityType(10009, "Jumping Jacks", "jumpingjacks"),
        ActivityType(10010, "Burpee", "burpee"),
        ActivityType(10011, "Bench press", "benchpress"),
        ActivityType(10012, "Squats", "squats"),
        ActivityType(10013, "Lunges", "lunges"),
        ActivityType(10014, "Leg presses", "legpress"),
        ActivityType(10015, "Leg extensions", "legextension"),
        ActivityType(10016, "Leg curls", "legcurls"),
        ActivityType(10017, "Back extensions", "backextensions"),
        ActivityType(10018, "Lat pull-downs", "latpulldowns"),
        ActivityType(10019, "Deadlifts", "deadlifts"),
        ActivityType(10020, "Shoulder presses", "shoulderpress"),
        ActivityType(10021, "Front raises", "frontraises"),
        ActivityType(10022, "Lateral raises", "lateralraises"),
        ActivityType(10023, "Crunches", "crunches"),
        ActivityType(10024, "Leg raises", "legraises"),
        ActivityType(10025, "Plank", "plank"),
        ActivityType(10026, "Arm curls", "armcurls"),
        ActivityType(10027, "Arm extensions", "armextensions"),
        ActivityType(11001, "Inline skating, moderate pace", "skatingSports"),
        ActivityType(11002, "Hang gliding", "hanggliding"),
        ActivityType(11003, "Pistol shooting", "shooting"),
        ActivityType(11004, "Archery, non-hunting", "archery"),
        ActivityType(11005, "Horseback riding, general", "horseriding"),
        ActivityType(11007, "Cycling", "cycling"),
        ActivityType(11008, "Flying disc, general, playing", "frisbee"),
        ActivityType(11009, "Roller skating", "skatingSports"),
        ActivityType(12001, "Aerobics, general", "aerobics"),
        ActivityType(13001, "Hiking", "hiking"),
        ActivityType(13002, "Rock climbing, low to moderate difficulty", "climbing"),
        ActivityType(13003, "Backpacking", "hiking"),
        ActivityType(13004, "Mountain biking, general", "cycling"),
        ActivityType(13005, "Orienteering", "orienteering"),
        ActivityType(14001, "Swimming, general, leisurely, not lap swimming", "swimming"),
        ActivityType(14002, "Aquarobics", "waterSports"),
        ActivityType(14003, "Canoeing, general, for pleasure", "paddleSports"),
        ActivityType(14004, "Sailing, leisure, ocean sailing", "sailing"),
        ActivityType(14005, "Scuba diving, general", "diving"),
        ActivityType(14006, "Snorkeling", "snorkeling"),
        ActivityType(14007, "Kayaking, moderate effort", "paddleSports"),
        ActivityType(14008, "Kitesurfing", "surfingSports"),
        ActivityType(14009, "Rafting", "paddleSports"),
        ActivityType(14010, "Rowing machine, general, for pleasure", "rowing"),
        ActivityType(14011, "Windsurfing, general", "surfingSports"),
        ActivityType(14012, "Yachting, leisure", "other"),
        ActivityType(14013, "Water skiing", "waterSports"),
        ActivityType(15001, "Step machine", "stepTraining"),
        ActivityType(15002, "Weight machine", "traditionalStrengthTraining"),
        ActivityType(15003, "ExerciseType bike, Moderate to vigorous effort (90-100 watts)", "cycling"),
        ActivityType(15004, "Rowing machine", "rowing"),
        ActivityType(15005, "Treadmill, combination of jogging and walking", "running"),
        ActivityType(15006, "Elliptical trainer, moderate effort", "elliptical"),
        ActivityType(16001, "Cross-country skiing, general, moderate speed (4.0~4.9 mph)", "crossCountrySkiing"),
        ActivityType(16002, "Skiing, general, downhill, moderate effort", "downhillSkiing"),
        ActivityType(16003, "Ice dancing", "skatingSports"),
        ActivityType(16004, "Ice skating, general", "skatingSports"),
        ActivityType(16006, "Ice hockey, general", "skatingSports"),
        ActivityType(16007, "Snowboarding, general, moderate effort", "snowboarding"),
        ActivityType(16008, "Alpine skiing, general, moderate effort", "downhillSkiing"),
        ActivityType(16009, "Snowshoeing, moderate effort", "snowSports")
    )

}
