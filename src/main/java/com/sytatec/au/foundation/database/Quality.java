/*
 * Lists the video qualities the app knows. Each carries a format label, an average size in MB, a
 * rank used for comparisons, and an equivalent label. Lookups map a format string or a pixel
 * height to a constant.
 */
package com.sytatec.au.foundation.database;

/*
 * List of available qualities
 */
public enum Quality {
	
	/**
	 * Uses the same size and rank as 360p, so in comparisons it behaves exactly like 360p.
	 */
	QUALITY_OTHER("other", 16, 2, "sd"), // ratio is for "360p"
	QUALITY_270p("270p", 8, 1, "sd"),
	QUALITY_360p("360p", 16, 2, "sd"),
	QUALITY_480p("480p", 22, 3, "sd"),
	QUALITY_720p("720p", 40, 4, "sd"),
	QUALITY_1080p("1080p", 60, 5, "sd");
	
	
	
	private String format;
	private int averageSizeMB;
	private int ratio;
	private String vimeoEquivalent;
	
	private Quality(String format, int avgSizeMB, int ratio, String vimeoEquivalence){
		this.format = format;
		this.averageSizeMB = avgSizeMB;
		this.ratio = ratio;
		this.vimeoEquivalent = vimeoEquivalence;
	}

	/**
	 * An unmatched label falls back to 480p, so "4k" or an unknown string returns QUALITY_480p. A
	 * null argument throws, because equals is called on each constant's format.
	 */
	public static Quality fromResolution(String format){
		for(Quality q : Quality.values()) {
			if(q.format.equals(format)) {
				return q;
			}
		}
		return QUALITY_480p;
	}
	
	public String toString(){
		return format;
	}
	
	public String getFormat(){
		return format;
	}
	
	public int getAverageSizeFormat(){
		return averageSizeMB;
	}
	
	/**
	 * Compares ranks only: 720p (4) is included in 480p (3), and OTHER (2) is included in 360p (2)
	 * because equal ranks count.
	 */
	public boolean isIncludedIn(Quality qualityMinimum) {
		if(this.ratio >= qualityMinimum.ratio) {
			return true;
		}
		
		return false;
	}
	
	public String getVimeoEquivalent(){
		return vimeoEquivalent;
	}
	
        /**
         * Thresholds on height: 1080 gives 720p, 500 gives 480p, and 300 gives 360p, so 1080p and
         * 270p are never returned.
         */
        public static Quality getQualityForResolution(int resolution){
            Quality qualityLoading = null;
            if(resolution>=720){
                qualityLoading = Quality.QUALITY_720p;
            }else if (resolution>=480){
                qualityLoading = Quality.QUALITY_480p;
            }else {
                qualityLoading = Quality.QUALITY_360p;
            }
            return qualityLoading;
        }
}
