#!/bin/sh
# Lays out a stand-in Oracle home to run the assistant against:
#   stubs/mkhome.sh <dir> [SID [SID ...]]
# It copies the stand-in home (stubs/home) and the assistant's own home files (src/main/home)
# into <dir>, fills in the host name (ORACLE_HOSTNAME, else this machine's), registers <dir> in a
# central inventory with the pointer file <dir>/oraInst.loc (the inventory of the pointer file
# $INVPTR when set, to share one between homes, else a new one in <dir>/oraInventory), and
# writes the database file <dir>/dbs/<SID>.db (SID default orcl) from dbs/template.db: the
# database is up, named <SID>, SYS password $SYS_PWD (default oracle), no repository.
# With SYSMAN_PWD set the database holds a DB Control repository owned by SYSMAN with that
# password. With RAC_DB=<DB_UNIQUE_NAME> the database is a cluster database of that name, and each
# further SID is another of its instances: dbs/<SID>.db links to the first SID's file.
# With CENTRAL_AGENT=<repository upload URL> the home is a central agent home instead:
# no database program or database, the agent component, emd.properties uploading to that URL.
set -e
[ $# -ge 1 ] || { echo "usage: $0 <dir> [SID ...]" >&2; exit 2; }
top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$1"
dir=$(cd "$1" && pwd)
sid=${2:-orcl}
name=${RAC_DB:-$sid}
host=${ORACLE_HOSTNAME:-$(hostname)}

cp -R "$top/stubs/home/." "$top/src/main/home/." "$dir/"
mkdir -p "$dir/network/admin/tmp"  # LISTENER_TMP_DIR, empty
sed -i "s|%HOST%|$host|g" "$dir/network/admin/listener.ora"

if [ -n "${INVPTR:-}" ]; then
  inv=$(sed -n 's/^inventory_loc=//p' "$INVPTR")
else
  inv=$dir/oraInventory
fi
xml=$inv/ContentsXML/inventory.xml
mkdir -p "$inv/ContentsXML"
[ -f "$xml" ] || printf '<INVENTORY>\n  <HOME_LIST>\n  </HOME_LIST>\n</INVENTORY>\n' > "$xml"
idx=$(($(grep -c '<HOME ' "$xml" || true) + 1))
home="<HOME NAME=\"OraHome$idx\" LOC=\"$dir\" IDX=\"$idx\"/>"
grep -q "LOC=\"$dir\"" "$xml" || sed -i "s|</HOME_LIST>|  $home\n  </HOME_LIST>|" "$xml"
echo "inventory_loc=$inv" > "$dir/oraInst.loc"

if [ -n "${CENTRAL_AGENT:-}" ]; then
  rm -rf "$dir/bin/oracle" "$dir/dbs"
  sed -i 's|"oracle.sysman.agent.core"|"oracle.sysman.top.agent"|' \
    "$dir/inventory/ContentsXML/comps.xml"
  oms=$(echo "$CENTRAL_AGENT" | sed 's|^[a-z]*://\([^/]*\).*|\1|')
  sed -e "/^#/d; s|%HOSTNAME%|$host|; s|%AGENT_PORT%|3872|" \
    -e "s|%EM_REPOS_HOST%:%EM_UPLOAD_PORT%|$oms|" \
    -e "s|^REPOSITORY_URL=.*|REPOSITORY_URL=$CENTRAL_AGENT|" \
    "$dir/sysman/config/emd.properties.emca" > "$dir/sysman/config/emd.properties"
  echo "export EMCA_INVPTR_LOC=$dir/oraInst.loc"
  exit 0
fi

sed -e "s|%SID%|$sid|g; s|%DB_UNIQUE_NAME%|$name|g; s|%DB_DOMAIN%||g; s|%GLOBAL_NAME%|$name|g" \
    -e "s|%SERVICE_NAME%|$name|g; s|%ORACLE_HOME%|$dir|g; s|%SYS_PWD%|${SYS_PWD:-oracle}|g" \
    -e "${RAC_DB:+s|comp_id='RAC' => 0|comp_id='RAC' => 1|}" \
    "$dir/dbs/template.db" > "$dir/dbs/$sid.db"
shift $(($# < 2 ? $# : 2))
[ -z "${RAC_DB:-}" ] || for s in "$@"; do ln -sf "$sid.db" "$dir/dbs/$s.db"; done
if [ -n "${SYSMAN_PWD:-}" ]; then
  cat >> "$dir/dbs/$sid.db" <<EOF

# A DB Control repository (mkhome.sh, SYSMAN_PWD)
user SYSMAN $SYSMAN_PWD OPEN
user MGMT_VIEW mgmt_view OPEN
row select COMPONENT_NAME from SYSMAN.MGMT_VERSIONS => CORE
row select COMPONENT_NAME from SYSMAN.MGMT_VERSIONS => DB
row select COMPONENT_MODE from SYSMAN.MGMT_VERSIONS => DBCONTROL
row select COMPONENT_MODE from SYSMAN.MGMT_VERSIONS => DBCONTROL
row select STATUS from SYSMAN.MGMT_VERSIONS => 1
row select STATUS from SYSMAN.MGMT_VERSIONS => 1
row select VERSION from SYSMAN.MGMT_VERSIONS => 10.2.0.1.0
row select VERSION from SYSMAN.MGMT_VERSIONS => 10.2.0.1.0
EOF
fi
echo "export EMCA_INVPTR_LOC=$dir/oraInst.loc ORACLE_HOME=$dir"
