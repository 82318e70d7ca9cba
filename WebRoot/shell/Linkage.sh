#!/bin/sh
# Ranks the cluster matrix of one category: runs ai.client.migrate.ClusterRankInit <category>, as
# ai.learning.trigger.MatrixTrigger asks through ai.utils.BatchUtil:
#
#     sh <classpath root>/../../shell/Linkage.sh <mapDir> <category>
#
# <mapDir> is AiGlobal.AI_DIRS[0], the folder "matrix" of the data folder (setting data.dir). Its
# parent is passed on as data.dir, so the ranks go to the folder "rank" beside it
# (AiGlobal.CLUSTER_RANK_FILE_DIR), where the rank readers of the caller look.
# The program runs in the caller's working directory. Beside a WEB-INF folder (an unpacked web
# application) it runs on WEB-INF/classes and WEB-INF/lib with WEB-INF/proxool.xml; in the project
# (a pom.xml one or two folders up) through mvn exec:java on the compiled classes (target/classes).
# The exit status is the program's (2 for wrong arguments, 3 when neither is found).

if [ $# -ne 2 ]; then
	echo "usage: sh Linkage.sh <mapDir> <category>" >&2
	exit 2
fi

MAP_DIR=$1
CATEGORY=$2
HERE=$(cd "$(dirname "$0")" && pwd)
DATA_DIR=$(dirname "$MAP_DIR")
MAIN=ai.client.migrate.ClusterRankInit

echo "Ranking category $CATEGORY into $DATA_DIR/rank"

if [ -d "$HERE/../WEB-INF/classes" ]; then
	WEBAPP=$(cd "$HERE/.." && pwd)
	exec java --add-opens java.base/java.lang=ALL-UNNAMED -Ddata.dir="$DATA_DIR" \
		-Dproxool.file="$WEBAPP/WEB-INF/proxool.xml" \
		-cp "$WEBAPP/WEB-INF/classes:$WEBAPP/WEB-INF/lib/*" "$MAIN" "$CATEGORY"
fi

for PROJECT in "$HERE/.." "$HERE/../.."; do
	if [ -f "$PROJECT/pom.xml" ]; then
		PROJECT=$(cd "$PROJECT" && pwd)
		exec mvn -q -f "$PROJECT/pom.xml" exec:java -Dexec.mainClass="$MAIN" -Dexec.args="$CATEGORY" \
			-Ddata.dir="$DATA_DIR"
	fi
done

echo "Linkage.sh: no WEB-INF/classes beside $HERE and no pom.xml above it" >&2
exit 3
