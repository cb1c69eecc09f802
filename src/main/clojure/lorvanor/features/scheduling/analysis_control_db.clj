;; The analysis-control table holds one status row a project: 1 scheduled, 2 running, 0 done,
;; 3 failed, 4 stop requested. The scheduler settings table holds the concurrency limit.
(ns ^{:doc "Reads and writes the analysis statuses and settings of the scheduler"} lorvanor.features.scheduling.analysis-control-db
  (:require [clojure.java.jdbc :as jdbc]))

(defn update-analysis-status
  ([db-spec status analysis-path project-id]
   (jdbc/execute! db-spec ["UPDATE analysis_control SET status = ?, analysis_path = ? WHERE project_id = ?"
                           status analysis-path project-id]))
  ([db-spec status project-id]
   (jdbc/execute! db-spec ["UPDATE analysis_control SET status = ? WHERE project_id = ?" status project-id])))

(defn status-matching
  [db-spec status]
  (jdbc/query db-spec ["SELECT project_id AS \"project-id\", status FROM analysis_control WHERE status = ?" status]))

(defn configured-max-concurrent-analyses
  [db-spec]
  (jdbc/query db-spec ["SELECT max_concurrent_analyses FROM scheduler_settings"]
              {:row-fn :max_concurrent_analyses :result-set-fn first}))
