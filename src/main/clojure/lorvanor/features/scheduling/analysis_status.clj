(ns ^{:doc "Analysis statuses: 1 scheduled, 2 running, 0 done, 3 failed, 4 stop requested"} lorvanor.features.scheduling.analysis-status)
