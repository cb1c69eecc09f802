;; Reads all project rows and deletes directory trees. The quoted aliases give each row the
;; hyphenated keys :repository-path and :analysis-destination.
(ns ^{:doc "The projects to analyze"} lorvanor.features.project.project-feature
  (:require [babashka.fs :as fs]
            [clojure.java.jdbc :as jdbc]))

(defn all-projects-resolved-for-analysis
  [db-spec]
  (jdbc/query db-spec [(str "SELECT id, name, repository_path AS \"repository-path\","
                            " analysis_destination AS \"analysis-destination\" FROM projects")]))

(defn delete-recursively!
  [path]
  (fs/delete-tree path))
