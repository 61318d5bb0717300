#!/usr/bin/env bash
# Runs Maven with the given arguments. Tycho needs Maven 3.9: when the machine's Maven is older,
# Maven 3.9.16 is fetched once by its coordinates into .maven/ (ignored by git) and used instead.
set -e
cd "$(dirname "$0")"
MVN=mvn
if [ "$(printf '%s\n' "$(mvn -B -v | sed -n 's/.*Maven \([0-9.]*\).*/\1/p' | head -1)" 3.9 | sort -V | head -1)" != 3.9 ]; then
  MVN=.maven/apache-maven-3.9.16/bin/mvn
  if [ ! -x "$MVN" ]; then
    # Run outside the project, whose Tycho extensions the old Maven cannot load.
    mkdir -p .maven
    (cd .maven && mvn -q dependency:copy -Dartifact=org.apache.maven:apache-maven:3.9.16:tar.gz:bin -DoutputDirectory=. \
       && tar -xzf apache-maven-3.9.16-bin.tar.gz)
  fi
fi
exec "$MVN" "$@"
