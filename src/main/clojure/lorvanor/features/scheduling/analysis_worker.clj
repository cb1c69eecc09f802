;; Runs project analyses on a fixed-size thread pool, driven by a background starter thread that
;; polls the analysis-control database every five seconds. Each pass starts projects whose status
;; row is 1, up to the configured concurrency minus the futures still tracked, then cancels the
;; futures of projects whose status is 4. Each started analysis writes status 2 and runs the
;; supplied function in a pool future. On completion it writes status 0 or 3 and removes its entry
;; from the shared project-id-to-future map. init must run first, because it creates the pool the
;; futures are submitted to; shutdown interrupts both the starter thread and the pool.
(ns ^{:doc "This namespace encapsulates the 'worker' parts, ie the theadpool running analysis tasks"} lorvanor.features.scheduling.analysis-worker
  (:require [codescene.analysis.analysis-task :as analysis-task]
            [lorvanor.features.project.project-feature :as project-feature]
            [lorvanor.features.scheduling.analysis-status :as status]
            [taoensso.timbre :as log]
            [com.climate.claypoole :as cp]
            [lorvanor.features.scheduling.analysis-control-db :as db]))

;; Holds the claypoole pool that init creates; it stays nil until then, so run-analysis-async and
;; shutdown depend on init having run first.
(defonce thread-pool (atom nil))

(defn- launch-thread-pool-for [n-concurrent-analyses]
  ;; Non-daemon threads keep the JVM alive while an analysis runs, until shutdown stops the pool.
  (reset! thread-pool (cp/threadpool n-concurrent-analyses :name "analysis-runner" :daemon false)))

;; Tracking the futures running the analysis
;; -----------------------------------------
(defonce ^:private projects-running-analysis (atom {}))

(defn- n-running-analyses
  []
  ;; Counts the tracked futures, which is the number of analyses started and not yet removed by
  ;; their task; the starter loop subtracts it from the concurrency limit.
  (count @projects-running-analysis))

(defn- analysis-future-for
  [project-id]
  (get @projects-running-analysis project-id))

(defn- track-running-analysis-future
  [project-id f]
  (swap! projects-running-analysis (fn [fs] (assoc fs project-id f))))

(defn- drop-running-analysis-future-for
  [project-id]
  ;; This only warns; when no entry exists, the dissoc below leaves the map unchanged.
  (when-not (get @projects-running-analysis project-id)
    (log/warn "Looking to 'drop' the project " project-id
              " but it is NOT a project tracked by the scheduler."
              "It may have been already dropped by the run-analysis-for task."))
  (swap! projects-running-analysis (fn [fs] (dissoc fs project-id))))

;; Running an individual analysis
;; ------------------------------------------------------------------
(defn stop-analysis-of
  [project-id]
  (when-let [running-future (analysis-future-for project-id)]
    (try
      (log/info "Stop ongoing analysis of project" project-id "...")
      ;; future-cancel interrupts the running task and returns false when the future has already
      ;; completed or been cancelled, which is logged as a failure.
      (if (future-cancel running-future)
        (log/trace "...Stopped the analysis of project" project-id)
        (log/warn "Failed to stop the the analysis of project" project-id))
      (catch Exception e
        (log/warn "Failed to stop the analysis of project" project-id e)))))

(defn- delete-interrupted-analysis
  [analysis-path]
  (log/info "Deleting the interrupted analysis results in " analysis-path)
  (project-feature/delete-recursively! analysis-path))

(defn- run-analysis-async
  "Runs an analysis in a future. Handles updating the analysis status and managing the tracking of futures"
  [db-spec {project-id :id :as project} pre-defined-analysis-path run-analysis-fn]
  ;; The status is written together with the analysis path before the future is submitted, so the
  ;; database reflects the start even while the task waits for a pool thread.
  (db/update-analysis-status db-spec 2 pre-defined-analysis-path project-id)
  (let [tracked (promise)
        f (cp/future-call @thread-pool
                          (fn []
                            ;; The analysis function returns :ok, :interrupted or :error; an
                            ;; exception or any other result counts as :error. Each branch writes
                            ;; the final status and removes the tracking entry, which frees a slot
                            ;; for the next starter pass. The task waits until its future is
                            ;; tracked, so its removal never runs first. Only an interrupted run also
                            ;; deletes its partial results under the pre-defined path.
                            (case (try @tracked
                                       (run-analysis-fn db-spec project pre-defined-analysis-path)
                                       (catch Exception e
                                         (log/error "The analysis of project" project-id "failed:" e)
                                         :error))
                              :ok (do
                                    (db/update-analysis-status db-spec 0 project-id)
                                    (drop-running-analysis-future-for project-id))
                              :interrupted (do
                                             (db/update-analysis-status db-spec 0 project-id)
                                             (delete-interrupted-analysis pre-defined-analysis-path)
                                             (drop-running-analysis-future-for project-id))
                              (do
                                (db/update-analysis-status db-spec 3 project-id)
                                (drop-running-analysis-future-for project-id)))))]
    ;; The future is keyed by project id, so stop-analysis-of can find it and n-running-analyses
    ;; counts it.
    (track-running-analysis-future project-id f)
    (deliver tracked true)))

(defn- start-analysis-of
  [db-spec {:keys [analysis-destination] :as project} run-analysis-fn]
  (let [pre-defined-analysis-path (analysis-task/make-predefined-analysis-destination-for analysis-destination)]
    (run-analysis-async db-spec project pre-defined-analysis-path run-analysis-fn)))

;; Finding and starting scheduled analyses
;; ------------------------------------------------------------------
(defn- scheduled-projects
  [db-spec]
  ;; Resolved projects are indexed by id so each status-1 row can be mapped to its project map; a
  ;; row whose id has no resolved project yields nil.
  (let [projects (project-feature/all-projects-resolved-for-analysis db-spec)
        indexed-projects (into {} (map (fn [{:keys [id] :as project}]
                                         [id project])
                                       projects))]
    (map (fn [{project-id :project-id}]
           (get indexed-projects project-id))
         (db/status-matching db-spec 1))))

(defn- run-scheduled-analyses
  [db-spec concurrent-analyses run-analysis-fn]
  ;; For example, with 4 concurrent analyses, 1 tracked future and 5 scheduled projects, take 3
  ;; starts the first three. When the tracked futures reach or exceed the limit, the count is zero
  ;; or negative and take returns nothing.
  (let [scheduled-projects (scheduled-projects db-spec)
        analyses-to-start (take (- concurrent-analyses (n-running-analyses)) scheduled-projects)]
    (when (seq scheduled-projects)
      (log/debug "Scheduled projects:" (mapv :id scheduled-projects)
                 "of which the following will be started: "
                 (pr-str (map :id analyses-to-start)))
      (doseq [project-to-analyze analyses-to-start]
        (start-analysis-of db-spec project-to-analyze run-analysis-fn)))))

(defn- stop-cancelled-analyses
  [db-spec]
  ;; Each status-4 row names a project whose tracked future is cancelled; stop-analysis-of does
  ;; nothing for ids with no tracked future.
  (let [stopped-projects (map :project-id (db/status-matching db-spec 4))]
    (when (seq stopped-projects)
      (log/debug "Stopped projects:" stopped-projects)
      (doseq [p stopped-projects]
        (stop-analysis-of p)))))

(defn- analysis-starter-loop
  [db-spec concurrent-analyses run-analysis-fn]
  (loop []
    ;; After a normal pass the try yields nil and the loop recurs. An InterruptedException, as
    ;; raised in the sleep when shutdown interrupts this thread, yields true and ends the loop. Any
    ;; other exception is logged, the log call returns nil, and the loop retries immediately
    ;; without sleeping.
    (let [result (try
                   (run-scheduled-analyses db-spec concurrent-analyses run-analysis-fn)
                   (stop-cancelled-analyses db-spec)
                   (Thread/sleep 5000)
                   nil
                   (catch InterruptedException e
                     (log/info "Stopping Analysis Starter Loop")
                     true)
                   (catch Exception e
                     (log/error "Unexpected failure in the analysis starter (will attempt to continue): " e)))]
      (if result
        result
        (recur)))))

;; Init/Shutdown of the scheduler
;; -----------------------------------------------------------------
(defonce ^:private analysis-starter-thread (atom nil))

(defn init
  ([db-spec run-analysis-fn]
   ;; The two-argument form reads the concurrency limit from the database and passes it to the
   ;; three-argument form.
   (let [concurrent-analyses (db/configured-max-concurrent-analyses db-spec)]
     (init db-spec concurrent-analyses run-analysis-fn)))
  ([db-spec concurrent-analyses run-analysis-fn]
   (log/infof "Configured for %d concurrent analyses." concurrent-analyses)
   (launch-thread-pool-for concurrent-analyses)
   (analysis-task/init)
   ;; The starter loop runs on its own non-daemon thread, and the reference is kept so shutdown can
   ;; interrupt it.
   (let [thr (Thread. (partial analysis-starter-loop db-spec concurrent-analyses run-analysis-fn)
                      "Analysis Starter")]
     (.setDaemon thr false)
     (.start thr)
     (reset! analysis-starter-thread thr))))

(defn shutdown
  []
  (try
    (log/info "Attempting shutdown of the scheduler...")
    (when-let [starter-thread @analysis-starter-thread]
      (.interrupt starter-thread))
    ;; shutdownNow interrupts the pool's running analyses and drops queued ones. Failures are
    ;; logged rather than rethrown, for example when init never ran and the pool atom is nil.
    (.shutdownNow @thread-pool)
    (catch Exception e
      (log/error "Failed to shutdown the analysis scheduler." e))))
