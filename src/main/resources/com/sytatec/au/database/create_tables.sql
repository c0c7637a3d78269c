CREATE TABLE video (
 _id INTEGER PRIMARY KEY AUTOINCREMENT,
 video_id TEXT NOT NULL UNIQUE,
 local_id INTEGER,
 conversion_id INTEGER DEFAULT 0,
 author TEXT,
 author_name TEXT,
 author_pic TEXT,
 user_id TEXT,
 title TEXT,
 description TEXT,
 channel TEXT,
 tags TEXT,
 stems TEXT,
 stemstotags TEXT,
 stem_scores TEXT,
 stem_scores_version INTEGER DEFAULT 0,
 plays INTEGER DEFAULT 0,
 likes INTEGER DEFAULT 0,
 dislikes INTEGER DEFAULT 0,
 comments INTEGER DEFAULT 0,
 favorites INTEGER DEFAULT 0,
 rate REAL DEFAULT 0,
 weight REAL DEFAULT 0,
 published INTEGER DEFAULT 0,
 discovered INTEGER DEFAULT 0,
 duration INTEGER DEFAULT 0,
 url_stream TEXT,
 purchase_text TEXT,
 purchase_target_url TEXT,
 has_associated_video INTEGER DEFAULT 1,
 embargo_epoch INTEGER DEFAULT 0,
 expiry_epoch INTEGER DEFAULT 0,
 push_recommendation_created_epoch INTEGER DEFAULT 0,
 source_ids TEXT,
 score REAL DEFAULT 0,
 score_bolognese REAL DEFAULT 0,
 has_been_seen INTEGER NOT NULL DEFAULT 0,
 has_shared INTEGER DEFAULT 0,
 percentage_watched INTEGER DEFAULT NULL,
 time_last_seen INTEGER DEFAULT 0,
 queue_forced INTEGER DEFAULT 0,
 prefetchable INTEGER DEFAULT 0,
 prefetch_status INTEGER NOT NULL DEFAULT 0,
 downloaded_with_policy TEXT,
 local_uri TEXT,
 download_id INTEGER DEFAULT 0,
 back_off INTEGER DEFAULT 0,
 nb_failed_fetch INTEGER NOT NULL DEFAULT 0,
 _deleted INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE thumbnail (
 _id INTEGER PRIMARY KEY AUTOINCREMENT,
 video_id TEXT NOT NULL,
 label TEXT,
 url TEXT,
 width INTEGER DEFAULT 0,
 height INTEGER DEFAULT 0,
 UNIQUE (video_id, url)
);
CREATE TABLE recommendation (
 recommendation_id INTEGER PRIMARY KEY AUTOINCREMENT,
 video_id TEXT NOT NULL,
 source_name TEXT,
 author TEXT,
 author_name TEXT,
 author_alias TEXT,
 author_pic TEXT,
 message TEXT,
 channel TEXT,
 published INTEGER DEFAULT 0
);
CREATE TABLE recommendation_feedback (
 _id INTEGER PRIMARY KEY AUTOINCREMENT,
 recommendation_id INTEGER NOT NULL,
 author TEXT,
 author_pic TEXT,
 comment TEXT,
 published INTEGER DEFAULT 0
);
CREATE TABLE friend (
 _id INTEGER PRIMARY KEY AUTOINCREMENT,
 recommendation_id INTEGER NOT NULL,
 name TEXT,
 pic TEXT
);
CREATE TABLE score (
 _id INTEGER PRIMARY KEY AUTOINCREMENT,
 video_id TEXT NOT NULL,
 algorithm TEXT,
 value REAL DEFAULT 0
);
CREATE TABLE videos_deleted (
 video_id TEXT PRIMARY KEY
);
CREATE TABLE bssid_obs (
 _id INTEGER PRIMARY KEY AUTOINCREMENT,
 ssid TEXT NOT NULL,
 place INTEGER NOT NULL,
 cnt INTEGER NOT NULL DEFAULT 0,
 UNIQUE (ssid, place)
);
CREATE TABLE newsensation (
 _id INTEGER PRIMARY KEY AUTOINCREMENT,
 event_type INTEGER NOT NULL,
 recording_identifier TEXT,
 start_data TEXT,
 end_data TEXT,
 start_time INTEGER,
 end_time INTEGER
);
