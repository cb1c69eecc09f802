;; Removes every analysis of type 2 by deleting each one's result directory from disk, then its
;; warnings and analysis rows, all through the caller's transaction tx.
(ns ^{:doc "Delete retrospective analyses from disk and db"} lorvanor.database.migrations.mig-AD-19
  (:require [babashka.fs :as fs]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [taoensso.timbre :as log]))

(defn execute [tx]
  (let [analyses (jdbc/query tx ["SELECT * FROM analyses WHERE analysistype = 2"])]
    (doseq [{:keys [resultdir]} analyses]
      (when (fs/delete-tree resultdir)
        (log/infof "Deleted retrospective analysis dir: %s", resultdir)))
    ;; Skipped when nothing matched, since an empty id list would produce invalid SQL "in ()".
    (when (seq analyses)
      (let [ids (str/join ", " (map :id analyses))]
        (log/infof "Delete %s retrospectives from db", (count analyses))
        ;; Warnings go first because they reference the analyses being removed.
        (jdbc/execute! tx [(format "DELETE FROM warnings where analysis in (%s)" ids)])
        (jdbc/execute! tx [(format "DELETE FROM analyses where id in (%s)" ids)])))))
