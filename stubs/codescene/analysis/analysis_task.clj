;; Stand-in for the analysis engine, which is not served: only the functions the scheduler and the
;; start call. Its analysis counts the files and lines of a project's repository.
(ns codescene.analysis.analysis-task
  (:require [clojure.java.io :as io]
            [taoensso.timbre :as log])
  (:import [java.util UUID]))

(defn init []
  (log/info "Analysis engine ready"))

(defn make-predefined-analysis-destination-for
  "A new, unique directory path under the project's analysis destination."
  [analysis-destination]
  (str (io/file analysis-destination (str "analysis-" (UUID/randomUUID)))))

(defn run-analysis
  "Counts the files and lines under the project's repository path and writes them to result.txt
  in analysis-path. Returns :ok, :error when the repository is missing or the work fails, or
  :interrupted when its thread is interrupted between two files."
  [_db-spec {:keys [repository-path]} analysis-path]
  (try
    (if-not (.isDirectory (io/file repository-path))
      :error
      (do
        (.mkdirs (io/file analysis-path))
        (loop [[f & more] (filter #(.isFile ^java.io.File %) (file-seq (io/file repository-path)))
               files 0
               lines 0]
          (cond
            (Thread/interrupted) :interrupted
            f (recur more (inc files) (+ lines (with-open [r (io/reader f)] (count (line-seq r)))))
            :else (do (spit (io/file analysis-path "result.txt")
                            (str "files: " files "\nlines: " lines "\n"))
                      :ok)))))
    (catch Exception e
      (log/error "Analysis of" repository-path "failed:" e)
      :error)))
