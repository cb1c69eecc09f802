;; The start: creates the schema, runs migration AD-19 once and starts the analysis scheduler.
(ns ^{:doc "Starts the analysis scheduler on a database"} lorvanor.main
  (:require [clojure.java.jdbc :as jdbc]
            [codescene.analysis.analysis-task :as analysis-task]
            [lorvanor.database.migrations.mig-AD-19 :as mig-AD-19]
            [lorvanor.features.scheduling.analysis-worker :as analysis-worker])
  (:gen-class))

;; RUNSCRIPT is an H2 command that executes schema.sql from the classpath. Tests call this on every
;; fresh in-memory database before anything else.
(defn create-schema!
  [db-spec]
  (jdbc/execute! db-spec ["RUNSCRIPT FROM 'classpath:/schema.sql'"]))

(defn migrate!
  "Runs migration AD-19 in one transaction, unless the migrations table records that it ran."
  [db-spec]
  ;; The check, the migration's database writes and the record insert commit together, so a failure
  ;; leaves no record.
  (jdbc/with-db-transaction [tx db-spec]
    ;; An empty result means AD-19 has not run yet. A second call finds the row and does nothing.
    (when (empty? (jdbc/query tx ["SELECT id FROM migrations WHERE id = ?" "AD-19"]))
      (mig-AD-19/execute tx)
      (jdbc/execute! tx ["INSERT INTO migrations (id) VALUES (?)" "AD-19"]))))

(defn -main
  [& [jdbc-url]]
  ;; With no argument, an H2 file database in the working directory is used. AUTO_SERVER lets other
  ;; processes connect, and DB_CLOSE_DELAY=-1 keeps it open until the JVM exits.
  (let [db-spec {:connection-uri (or jdbc-url "jdbc:h2:./lorvanor;AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1")}]
    (create-schema! db-spec)
    (migrate! db-spec)
    (analysis-worker/init db-spec analysis-task/run-analysis)
    ;; A Clojure function is a Runnable, so the hint picks the Thread(Runnable) constructor and the
    ;; worker shuts down when the JVM exits.
    (.addShutdownHook (Runtime/getRuntime) (Thread. ^Runnable analysis-worker/shutdown))))
