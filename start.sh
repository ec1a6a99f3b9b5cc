#!/usr/bin/env bash
# Starts the app under Robolectric with the MDM client stand-in serving the given policy file
# (default stubs/mdm/policy.json); prints the screen it routes to and saves target/screen.png.
set -e
cd "$(dirname "$0")"
policy=$(realpath "${1:-stubs/mdm/policy.json}")
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dmdm.policy="$policy"
