;; Drives the scheduler end to end, each test on its own in-memory H2 database. Each test schedules
;; projects by inserting a project row plus a control row with status 1. It starts the worker with
;; either the real analysis or a fake one, then polls control rows until the statuses change. Every
;; test calls shutdown afterwards, most in a finally block, so the next init starts clean. The last
;; test checks that migration AD-19 keeps type-1 analyses and removes type-2 ones with their
;; warnings and result directories.
(ns lorvanor.main-test
  (:require [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.test :refer [deftest is testing]]
            [codescene.analysis.analysis-task :as analysis-task]
            [lorvanor.features.scheduling.analysis-control-db :as analysis-control-db]
            [lorvanor.features.scheduling.analysis-worker :as analysis-worker]
            [lorvanor.main :as main])
  (:import [java.nio.file Files]
           [java.nio.file.attribute FileAttribute]))

;; The gensym name keeps the databases apart. Each jdbc call opens its own connection, and
;; DB_CLOSE_DELAY=-1 keeps the in-memory schema alive between them. doto returns the spec map
;; itself.
(defn- fresh-db []
  (doto {:connection-uri (str "jdbc:h2:mem:" (gensym "test") ";DB_CLOSE_DELAY=-1")}
    main/create-schema!))

(defn- temp-dir []
  ;; The empty FileAttribute array fills the Java varargs parameter.
  (str (Files/createTempDirectory "lorvanor" (make-array FileAttribute 0))))

(defn- schedule-project! [db id repository-path analysis-destination]
  (jdbc/insert! db :projects {:id id :repository_path repository-path :analysis_destination analysis-destination})
  (jdbc/insert! db :analysis_control {:project_id id :status 1}))

(defn- control-row [db id]
  (first (jdbc/query db ["SELECT status, analysis_path FROM analysis_control WHERE project_id = ?" id])))

;; Polls about 200 times at 100 ms, roughly 20 seconds. It returns pred's truthy value, or nil on
;; timeout so the surrounding is fails.
(defn- wait-until [pred]
  (loop [n 0]
    (or (pred) (when (< n 200) (Thread/sleep 100) (recur (inc n))))))

(deftest scheduled-analyses-run-within-the-configured-concurrency
  (let [db (fresh-db)
        repo (temp-dir)
        destination (temp-dir)]
    (spit (io/file repo "a.txt") "one\ntwo\n")
    ;; The limit is set before init so the first pass already sees 1.
    (jdbc/execute! db ["UPDATE scheduler_settings SET max_concurrent_analyses = ?" 1])
    (schedule-project! db 1 repo destination)
    ;; This path does not exist, so the analysis returns :error and project 2 is expected to end
    ;; failed (3).
    (schedule-project! db 2 (str repo "/missing") destination)
    (analysis-worker/init db analysis-task/run-analysis)
    (try
      ;; After 1.5 s, with a limit of 1, exactly one of the two rows is expected to remain
      ;; scheduled.
      (Thread/sleep 1500)
      (testing "only one analysis starts in a pass when the setting is 1"
        (is (= 1 (count (analysis-control-db/status-matching db 1)))))
      (is (wait-until #(and (= 0 (:status (control-row db 1))) (= 3 (:status (control-row db 2))))))
      ;; One file of two lines yields this result file, found under the analysis_path that the
      ;; worker recorded.
      (is (= "files: 1\nlines: 2\n" (slurp (io/file (:analysis_path (control-row db 1)) "result.txt"))))
      (finally (analysis-worker/shutdown)))))

(deftest a-stopped-analysis-ends-done-with-its-partial-results-deleted
  (let [db (fresh-db)
        destination (temp-dir)]
    (schedule-project! db 1 (temp-dir) destination)
    ;; Concurrency 1. The fake analysis writes a partial file, then sleeps. It returns :interrupted
    ;; only if the worker interrupts its thread.
    (analysis-worker/init db 1 (fn [_ _ analysis-path]
                                 (spit (doto (io/file analysis-path "partial.txt") io/make-parents) "partial")
                                 (try (Thread/sleep 60000) :ok
                                      (catch InterruptedException _ :interrupted))))
    (try
      (is (wait-until #(= 2 (:status (control-row db 1)))))
      (let [analysis-path (:analysis_path (control-row db 1))]
        (is (wait-until #(.exists (io/file analysis-path "partial.txt"))))
        ;; Status 4 requests a stop. The worker is expected to mark the row done (0) and delete the
        ;; partial analysis directory.
        (analysis-control-db/update-analysis-status db 4 1)
        (is (wait-until #(= 0 (:status (control-row db 1)))))
        (is (wait-until #(not (.exists (io/file analysis-path))))))
      (finally (analysis-worker/shutdown)))))

(deftest an-analysis-that-throws-or-returns-no-outcome-fails-and-frees-its-slot
  (let [db (fresh-db)]
    (schedule-project! db 1 (temp-dir) (temp-dir))
    (schedule-project! db 2 (temp-dir) (temp-dir))
    ;; Concurrency 2. Project 1 throws and project 2 returns nil; both must end failed (3).
    (analysis-worker/init db 2 (fn [_ {id :id} _] (when (= id 1) (throw (Exception. "boom")))))
    (try
      (is (wait-until #(and (= 3 (:status (control-row db 1))) (= 3 (:status (control-row db 2))))))
      ;; The private counter is reached through its var to check that both slots were released.
      (is (wait-until #(zero? (#'analysis-worker/n-running-analyses))))
      (finally (analysis-worker/shutdown)))))

(deftest shutdown-stops-the-starter-thread
  (analysis-worker/init (fresh-db) 1 analysis-task/run-analysis)
  ;; The first deref reads the var and the second yields the Thread it holds.
  (let [starter-thread @@#'analysis-worker/analysis-starter-thread]
    (analysis-worker/shutdown)
    (.join starter-thread 5000)
    (is (not (.isAlive starter-thread)))))

(deftest migration-AD-19-deletes-retrospective-analyses-only
  (let [db (fresh-db)
        [kept deleted] [(temp-dir) (temp-dir)]]
    (spit (io/file deleted "result.txt") "r")
    ;; Analysis 1 (type 1) must survive; analysis 2 (type 2), its directory and its warning must
    ;; go.
    (jdbc/insert-multi! db :analyses [{:id 1 :analysistype 1 :resultdir kept}
                                      {:id 2 :analysistype 2 :resultdir deleted}])
    (jdbc/insert-multi! db :warnings [{:id 1 :analysis 1} {:id 2 :analysis 2}])
    (main/migrate! db)
    (is (.exists (io/file kept)))
    (is (not (.exists (io/file deleted))))
    (is (= [1] (map :id (jdbc/query db ["SELECT id FROM analyses"]))))
    (is (= [1] (map :analysis (jdbc/query db ["SELECT analysis FROM warnings"]))))
    (is (= ["AD-19"] (map :id (jdbc/query db ["SELECT id FROM migrations"]))))))
