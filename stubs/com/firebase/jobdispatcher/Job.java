// Stands in for firebase-jobdispatcher's Job and Job.Builder (the library is not served): the job's
// settings as built; the Job is also the JobParameters its JobService gets.
package com.firebase.jobdispatcher;

public final class Job implements JobParameters {
    final String tag;
    final Class<? extends JobService> service;
    final int lifetime;
    final boolean recurring;
    final int[] constraints;
    final RetryStrategy retryStrategy;
    final JobTrigger trigger;
    /** Runs that ended asking to be rescheduled, for the backoff. */
    int failedRuns;

    private Job(Builder builder) {
        this.tag = builder.tag;
        this.service = builder.service;
        this.lifetime = builder.lifetime;
        this.recurring = builder.recurring;
        this.constraints = builder.constraints;
        this.retryStrategy = builder.retryStrategy;
        this.trigger = builder.trigger;
    }

    @Override
    public String getTag() {
        return tag;
    }

    public static final class Builder {
        private String tag;
        private Class<? extends JobService> service;
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        private boolean recurring;
        private int[] constraints = new int[0];
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
        private JobTrigger trigger = Trigger.NOW;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        /** Rejects what the library's default validator rejects among the settings used here. */
        public Job build() {
            // A null tag passes this build, unlike the library, whose validator rejects it; the
            // library also reports an immediate trigger on a recurring job with its own validation
            // exception rather than IllegalArgumentException.
            if (recurring && trigger == Trigger.NOW) {
                throw new IllegalArgumentException("ImmediateTriggers can't be used with recurring jobs");
            }
            return new Job(this);
        }
    }
}
