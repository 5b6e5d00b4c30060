#!/usr/bin/env bash
# Starts the app as README says: the LBS cloud stand-in on this machine (port $1, default 8090)
# with a room and a player published near the GPS fix, then the app under Robolectric pointed at it.
set -e
cd "$(dirname "$0")"
port=${1:-8090}
host=http://127.0.0.1:$port
java stubs/lbscloud/LBSCloudServer.java "$port" &
trap "kill $!" EXIT
until curl -s -o /dev/null "$host/"; do sleep 0.5; done
now=$(date '+%Y-%m-%d %H:%M:%S')
publish() { local args=(); for f; do args+=(--data-urlencode "$f"); done; curl -s "$host/geodata/v3/poi/create" "${args[@]}"; echo; }
publish geotable_id=81007 title=工人体育馆乒乓室 address=体育馆路1号 tableQuant=6 latitude=39.9159 longitude=116.404
publish geotable_id=80096 imei=860000000000009 tags=860000000000009 title=老王 phoneNum=13900009999 \
	latitude=39.9165 longitude=116.4045 "lastConTime=$now" "lastLoginTime=$now"
mvn -B -q test -Dtest=StartApp "-Dlbscloud.host=$host" -Dimei=860000000000001 -Dgps=39.915,116.404 \
	-Dname=小李 -Dphone=13900001111 -Dseconds=8
